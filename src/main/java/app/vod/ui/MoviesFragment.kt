package app.vod.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.StreamAdapter
import app.categories.CategoryListAdapter
import com.example.unitv.R
import com.example.unitv.activities.SearchActivity
import com.example.unitv.activities.FilmeDetalhesActivity
import com.example.unitv.models.VodCategory
import com.example.unitv.models.VodStream
import com.example.unitv.utils.CacheManager
import com.example.unitv.utils.FavoritesStore

/**
 * Tela de filmes, com:
 * - Barra lateral de categorias (as 4 categorias especiais ficam no topo)
 * - RecyclerViews independentes: categorias e filmes (grid fixo)
 */
class FilmesFragment : Fragment() {

    // ---------- Componentes de UI e dados ----------
    lateinit var rvCategorias: RecyclerView   // Barra lateral de categorias
    lateinit var rvFilmes: RecyclerView        // Grade de filmes (fixa)

    var categoryAdapter: CategoryListAdapter? = null
    lateinit var filmesAdapter: StreamAdapter<VodStream>  // Adapter da grade de filmes

    var categories = ArrayList<VodCategory>() // Lista completa da lista de categorias
    var selectedCategory: VodCategory? = null  // Categoria atualmente aberta
    var streams: List<VodStream> = emptyList() // Todos os streams carregados do cache

    /** Ao voltar do detalhe, recarrega a lista para atualizar o progresso */
    override fun onResume() {
        super.onResume()

        // Se tiver qualquer categoria ativa, recarrega a grid para atualizar progresso de assistir
        selectedCategory?.let { loadCategoryStreams(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                isEnabled = false
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
        })

        // Monta novamente a grade e as categorias com a view já criada
        setupMoviesGrid()
        loadCategories()
    }

    // =========================================================================
    // Criação do layout e inicialização dos componentes
    // =========================================================================
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_filmes, container, false)

        rvCategorias = v.findViewById(R.id.rvCategorias) // Categorias
        rvFilmes = v.findViewById(R.id.rvFilmes)         // Grade de filmes (fixa)

        // ===== Carregamento dos dados locais (cache) =====
        streams = CacheManager.loadVodStreams(requireContext()) ?: emptyList()
        Log.d("FilmesFragment", "Total de streams de VOD (filmes) carregados do cache: ${streams.size}")

        // ===== Configuração da grade de filmes =====
        setupMoviesGrid()

        // ===== Configuração da barra de categorias =====
        loadCategories()

        // === Botões fixos do canto superior direito ===
        v.findViewById<View>(R.id.btnPerfil)?.setOnClickListener {
            showOptionsDialog()
        }
        v.findViewById<View>(R.id.btnBusca)?.setOnClickListener {
            val intent = Intent(requireContext(), SearchActivity::class.java)
            intent.putExtra("busca_tipo", "vod")
            startActivity(intent)
            requireActivity().overridePendingTransition(
                R.anim.fade_in,
                0
            )
        }
        v.findViewById<View>(R.id.btnFavoritos)?.setOnClickListener {
            val favId = "favorites"
            // Uses the sidebar entry if there is one, otherwise an equivalent object. Only
            // categoryId matters to loadCategoryStreams.
            val fav = categories.find { it.categoryId == favId } ?: VodCategory(favId, "Favoritos", -1)
            selectedCategory = fav
            loadCategoryStreams(fav)
        }

        v.findViewById<View>(R.id.btnLista)?.setOnClickListener {
            val recentId = "recent"
            val recent = categories.find { it.categoryId == recentId } ?: VodCategory(recentId, "Recentes Lancados", -1)
            selectedCategory = recent
            loadCategoryStreams(recent)
        }

        v.findViewById<View>(R.id.btnMais)?.setOnClickListener {
            val cw = categories.find { it.categoryId == "continue_watch" }
                ?: VodCategory("continue_watch", "Continuar Assistindo", -1)
            selectedCategory = cw
            loadCategoryStreams(cw)
        }

        return v
    }

    fun showOptionsDialog() {
        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_perfil_destino, null, false)

        val btnAtualizar = view.findViewById<AppCompatButton>(R.id.btnAtualizar)
        val btnSair = view.findViewById<AppCompatButton>(R.id.btnSair)

        // Ação provisória; substituída depois que o dialog é criado
        btnAtualizar.setOnClickListener { }

        // The dialog does not exist yet when this listener is set. It is read from the tag at
        // click time, and the tag is set further down.
        btnSair.setOnClickListener { button ->
            // o dialog é lido da tag do botão
            (button.tag as? AlertDialog)?.dismiss()
            // finishAffinity closes every activity in this task. requireContext still works for
            // the toast because the fragment is attached at this point.
            requireActivity().finishAffinity()
            Toast.makeText(requireContext(), "Saindo do app...", Toast.LENGTH_SHORT).show()
        }

        // monta o dialog
        val builder = AlertDialog.Builder(requireContext())
            .setView(view)

        val dialog = builder.create()
        // A transparent window lets the inflated layout's own background show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // referência para fechar o dialog a partir do botão Sair
        btnSair.tag = dialog

        // Replaces the empty listener now that dialog can be captured. Here it only closes the
        // dialog.
        btnAtualizar.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    // =========================================================================
    // Carrega os filmes corretos para cada tipo de categoria
    // =========================================================================
    fun loadCategoryStreams(category: VodCategory) {
        // Does nothing when the grid has no StreamAdapter, for example before setupMoviesGrid has
        // run.
        val adapter = rvFilmes.adapter as? StreamAdapter<VodStream> ?: return

        val filtered = when (category.categoryId) {

            // ============================================================
            // CONTINUE WATCHING: mostra apenas filmes que já foram iniciados
            // e salvos no SharedPreferences
            // ============================================================
            "continue_watch" -> {
                // A movie counts as started only when "vod_<streamId>_pos" exists in "vod_resume".
                // clear_history wipes this file. Results keep the cache order, not recency, capped
                // at 200.
                val prefs = requireContext().getSharedPreferences("vod_resume", Context.MODE_PRIVATE)

                streams.asSequence()
                    .filter { vod ->
                        val key = "vod_${vod.streamId}"
                        prefs.contains("${key}_pos")
                    }
                    .take(200)
                    .toList()
            }

            // ============================================================
            // RECENTES: filmes adicionados nos últimos 30 dias, mais novos primeiro
            // ============================================================
            "recent" -> {
                // 30 days = 2,592,000,000 ms. This is compared with parseTimestamp, which already
                // returns ms. A missing or non-numeric added value parses to 0, so the movie is
                // always left out. The result is newest first, at most 120.
                val cutoff = System.currentTimeMillis() - 30 * DateUtils.DAY_IN_MILLIS
                streams.asSequence()
                    .sortedByDescending { parseTimestamp(it.added) }
                    .filter { s -> parseTimestamp(s.added) >= cutoff }
                    .take(120)
                    .toList()
            }

            // ============================================================
            // FAVORITOS: mostra apenas IDs marcados como favoritos
            // ============================================================
            "favorites" -> {
                val favIds = FavoritesStore.getFavoriteMovieIds(requireContext())
                // Favorites are stored as strings, so streamId is compared through toString. The
                // order follows streams, not the order in which items were favorited.
                streams.filter { favIds.contains(it.streamId.toString()) }
            }

            // ============================================================
            // CATEGORIAS NORMAIS: filtra por categoryId
            // ============================================================
            else -> {
                streams.filter { it.categoryId == category.categoryId }
            }
        }

        Log.d("FilmesFragment", "Filmes encontrados para a categoria '${category.categoryName}': ${filtered.size}")

        adapter.items = filtered
        adapter.notifyDataSetChanged()
    }

    // =========================================================================
    // Carrega as categorias do cache e define a inicial (quinta posição)
    // =========================================================================
    fun loadCategories() {

        // 1) Lê as categorias reais do cache (servidor)
        val fetched = CacheManager.loadVodCategories(requireContext()) ?: emptyList()
        Log.d("FilmesFragment", "Total de categorias de VOD (filmes) carregadas do cache: ${fetched.size}")

        // 2) Monta ordem padrão das categorias especiais
        val finalList = ArrayList<VodCategory>().apply {
            // These four must stay at indexes 0..3. rotateCategories keeps exactly the first 4
            // fixed, and the initial selection takes index 4 as the first real category.
            add(VodCategory("favorites", "Favoritos", -1))
            add(VodCategory("continue_watch", "Continuar Assistindo", -1))
            add(VodCategory("recent", "Recentes Lancados", -1))
            // clear_history is never shown as a list. The click handler below intercepts it before
            // loadCategoryStreams.
            add(VodCategory("clear_history", "\ud83d\uddd1\ufe0f Limpar Hist\u00f3rico", -1))
            addAll(fetched)
        }

        // 3) Atualiza UI
        categories = ArrayList(finalList)
        categoryAdapter = CategoryListAdapter(finalList) { category ->
            if (category.categoryId == "clear_history") {
                requireContext().getSharedPreferences("vod_resume", Context.MODE_PRIVATE).edit { clear() }
                Toast
                    .makeText(requireContext(), "Histórico de Continuar Assistindo apagado!", Toast.LENGTH_SHORT)
                    .show()
                // Rebuilding resets the sidebar adapter and moves the selection back to the
                // initial category.
                loadCategories()
            } else {
                selectedCategory = category
                loadCategoryStreams(category)
            }
        }

        rvCategorias.layoutManager = LinearLayoutManager(requireContext())
        rvCategorias.adapter = categoryAdapter

        // 4) Seleção inicial: 5º item (primeira categoria real, index 4), senão o 3º
        if (finalList.isNotEmpty()) {
            // With no cached categories the list has only the 4 special entries. Index 4 is then
            // missing and "recent" (index 2) is chosen.
            val initial = finalList.getOrNull(4) ?: finalList.getOrNull(2) // 3 -> index 2
            if (initial != null) {
                loadCategoryStreams(initial)
                selectedCategory = initial
            }
        }
    }

    // =========================================================================
    // Configura o grid de filmes
    // =========================================================================
    fun setupMoviesGrid() {
        filmesAdapter = StreamAdapter { vod ->
            openDetails(vod)
        }

        // Five columns here, while the Disney and Globoplay grids use 6.
        rvFilmes.layoutManager = GridLayoutManager(requireContext(), 5)
        rvFilmes.adapter = filmesAdapter
    }

    // =========================================================================
    // Abre a tela de detalhes do filme
    // =========================================================================
    fun openDetails(stream: VodStream) {
        val intent = Intent(requireContext(), FilmeDetalhesActivity::class.java)
        intent.putExtra("extra_vod_name", stream.name)
        intent.putExtra("extra_vod_id", stream.streamId)
        intent.putExtra("extra_vod_ext", stream.containerExtension)
        startActivity(intent)
    }

    // =========================================================================
    // Converte timestamps variados para milissegundos (normaliza segundos -> ms)
    // =========================================================================
    companion object {
        /**
         * Examples: "1700000000" (10 digits) becomes 1,700,000,000,000. A 13-digit value is
         * returned unchanged. null, blank or non-numeric gives 0. Numbers below 1,000,000,000 pass
         * through unscaled.
         */
        fun parseTimestamp(value: String?): Long {
            val raw = value?.trim()?.toLongOrNull() ?: return 0L
            // 1e9..1e10 => segundos. Converta para ms
            return if (raw in 1_000_000_000..9_999_999_999) raw * 1_000 else raw
        }
    }

    /**
     * Reordena as categorias:
     * - as 4 primeiras (especiais) permanecem fixas no topo;
     * - as demais são ordenadas pelo nome, crescente ou decrescente conforme [forward].
     * Depois rola a lista até a categoria selecionada.
     */
    fun rotateCategories(forward: Boolean) {
        if (categories.isEmpty()) return

        // coerceAtMost keeps take/drop valid when there are fewer than 4 entries. In that case
        // nothing is left to sort.
        val fixedCount = categories.size.coerceAtMost(4)
        val top = categories.take(fixedCount)
        val rest = categories.drop(fixedCount)

        // The String comparison is case-sensitive, so upper-case names sort before lower-case
        // ones. Null names come first ascending and last descending.
        val sortedRest = if (forward) rest.sortedBy { it.categoryName } else rest.sortedByDescending { it.categoryName }
        val reordered = ArrayList(top + sortedRest)

        categories = reordered
        categoryAdapter?.update(reordered)

        val current = selectedCategory ?: return
        // The match is by id because selectedCategory may be a separately built object, as the top
        // buttons create.
        val position = reordered.indexOfFirst { it.categoryId == current.categoryId }
        if (position >= 0) {
            // Posting defers the scroll until the view has processed the updated list.
            rvCategorias.post {
                rvCategorias.scrollToPosition(position)
            }
        }
    }
}
