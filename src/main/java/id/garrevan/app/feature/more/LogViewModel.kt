/*
 * Filters the shared log stream by tag for the log screen. The chosen tag lives in a private
 * MutableStateFlow that is combined with LogBus lines, so a change to either one recomputes the
 * shown list.
 */
package id.garrevan.app.feature.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import id.garrevan.app.core.common.LogBus
import id.garrevan.app.core.common.LogLine
import id.garrevan.app.core.common.LogTag
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** Layar Log: memfilter tampilan menurut tag. */
@HiltViewModel
class LogViewModel @Inject constructor(
    private val log: LogBus,
) : ViewModel() {

    private val _filter = MutableStateFlow<LogTag?>(null)   // null = Semua
    val filter: StateFlow<LogTag?> = _filter.asStateFlow()

    /**
     * Started eagerly in viewModelScope, so it collects for the whole life of the ViewModel and
     * shows an empty list until both flows have emitted.
     */
    val lines: StateFlow<List<LogLine>> =
        combine(log.lines, _filter) { all, f ->
            if (f == null) all else all.filter { it.tag == f }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Works as a toggle: picking tag A twice clears the filter back to null and shows all lines,
     * while picking B after A switches directly to B.
     */
    fun setFilter(t: LogTag?) { _filter.value = if (_filter.value == t) null else t }
    /**
     * Delegates to LogBus; the shown list updates only through what log.lines emits next.
     */
    fun clear() = log.clear()
}
