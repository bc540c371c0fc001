package imaging

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target

/** A thin wrapper over Glide: load(path) gives a request that is set up step by step, then into(view). */
class ImageLoader private constructor() {

    fun load(path: String) = Request(path)

    class Request(private val path: String) {
        private var placeholderRes = 0
        private var errorRes = 0
        private var crop = false

        /** true: the image is sized to the view once it is laid out; false: it loads at its own size. */
        var deferred = false

        fun placeholder(res: Int) = apply { placeholderRes = res }
        fun error(res: Int) = apply { errorRes = res }
        fun centerCrop() = apply { crop = true }

        fun into(view: ImageView?) {
            view ?: return
            var request = Glide.with(view).load(path).placeholder(placeholderRes).error(errorRes)
            if (crop) request = request.centerCrop()
            if (!deferred) request = request.override(Target.SIZE_ORIGINAL)
            request.into(view)
        }
    }

    companion object {
        private val instance = ImageLoader()
        fun getInstance() = instance
    }
}
