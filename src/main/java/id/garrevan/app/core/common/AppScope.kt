package id.garrevan.app.core.common

import javax.inject.Qualifier

/** Qualifier for the scope that lives for the whole app process. */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class AppScope
