/*
 * Fills the profile dialog from the cached user. It prefers the in-memory AppCache copy and falls
 * back to the copy CacheManager stores; any missing value shows as "-".
 */
package dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.example.unitv.R
import com.example.unitv.utils.AppCache
import com.example.unitv.utils.CacheManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The home's profile: the cached user's name, status and expiry. */
class ProfileInfoDialogFragment : DialogFragment() {

    fun show(fm: FragmentManager) = show(fm, "ProfileInfoDialog")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.dialog_profile_info, container, false)
        val user = AppCache.userInfo ?: CacheManager.loadUserInfo(requireContext())
        // exp_date is in seconds, so it is multiplied by 1000 for Date. Zero, a negative value or
        // null gives no date, and the row reads "-".
        val exp = user?.exp_date?.takeIf { it > 0L }
            ?.let { SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(it * 1000L)) }
        v.findViewById<TextView>(R.id.tvProfileName).text = "Usuário: ${user?.username ?: "-"}"
        v.findViewById<TextView>(R.id.tvProfileStatus).text = "Status: ${user?.status ?: "-"}"
        v.findViewById<TextView>(R.id.tvProfileExpiry).text = "Vencimento: ${exp ?: "-"}"
        return v
    }
}
