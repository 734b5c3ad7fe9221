package id.garrevan.app.core.linux

data class GitInfo(val url: String, val branch: String, val hasToken: Boolean, val lastResult: String?)
