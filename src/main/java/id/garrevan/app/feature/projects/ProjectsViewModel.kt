/*
 * Exposes the controller's project list, running set, Linux state and RAM to the projects screen,
 * and forwards start and stop requests to the controller.
 */
package id.garrevan.app.feature.projects

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import id.garrevan.app.core.data.db.ProjectEntity
import id.garrevan.app.core.service.ServerController
import javax.inject.Inject

@HiltViewModel
class ProjectsViewModel @Inject constructor(private val controller: ServerController) : ViewModel() {
    val projects = controller.projects.projects
    val running = controller.running
    val linux = controller.linux.state
    val ram = controller.runner.ramKb

    /**
     * Reads the info from the runner's process for the given project.
     */
    fun info(p: ProjectEntity) = controller.runner.process(p).info
    fun start(p: ProjectEntity) = controller.startProject(p)
    fun stop(p: ProjectEntity) = controller.stopProject(p)
}
