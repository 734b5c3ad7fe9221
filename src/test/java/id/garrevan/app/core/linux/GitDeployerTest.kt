/*
 * Builds throwaway git repositories with the host's git inside the app's srv folder, which the
 * guest sees as /srv. It checks that a static project deploys from one and then follows a newly
 * saved URL to the other.
 */
package id.garrevan.app.core.linux

import id.garrevan.app.app
import id.garrevan.app.controller
import id.garrevan.app.core.data.SecretStore
import id.garrevan.app.installLinux
import id.garrevan.app.logBus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GitDeployerTest {

    /** A repository in srv/ (the guest's /srv) whose main branch holds index.html with [text]. */
    private fun repoWith(name: String, text: String): String {
        val dir = File(app().filesDir, "srv/$name").apply { mkdirs() }
        File(dir, "index.html").writeText(text)
        // Arguments are split on single spaces, so name must contain no spaces. The -c options
        // give the commit an author without any global git setup.
        for (cmd in listOf("init -q -b main", "add index.html", "-c user.name=t -c user.email=t@t commit -q -m $name")) {
            check(ProcessBuilder(listOf("git") + cmd.split(' ')).directory(dir).inheritIO().start().waitFor() == 0)
        }
        return "file:///srv/$name"
    }

    @Test
    fun deployClonesAndThenPullsFromTheSavedUrl() = runBlocking {
        installLinux()
        val c = controller()
        val git = GitDeployer(c.linux, c.projects, SecretStore(app()), logBus())
        val p = c.projects.create(ProjectTemplates.byId("static")!!, "Situs")
        val page = File(c.projects.folder(p), "current/index.html")

        git.save(p, repoWith("asal-a", "A"), "main", null)
        // The test expects null from a successful deploy. The first deploy brings repository A's
        // page into the project's current folder.
        assertEquals(null, git.deploy(p))
        assertEquals("A", page.readText())
        assertTrue(git.info(p)!!.lastResult!!.startsWith("Versi "))

        git.save(p, repoWith("asal-b", "B"), "main", null)
        // Deploying after saving a new URL must bring in repository B's page.
        assertEquals(null, git.deploy(p))
        assertEquals("B", page.readText())
    }
}
