package app.ui.fragment

/**
 * Search fragments implement it so the search screen can send a query to each of them.
 */
interface OnlineSearchView {
    fun search(query: String)
}
