package app.ui.fragment

/**
 * Marker interface with no members; search fragments implement it so they can be treated as one
 * kind.
 */
interface OnlineSearchView
