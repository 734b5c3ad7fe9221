/*
 * Covers the project repository in a Robolectric app: creating projects from templates, keeping
 * environment secrets per project, and moving secret keys stored in an older layout into the env
 * layout. Every test gets the repository from controller(). Create and delete are called inside
 * runBlocking.
 */
package id.garrevan.app.core.linux

import id.garrevan.app.await
import id.garrevan.app.app
import id.garrevan.app.controller
import id.garrevan.app.core.data.SecretStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProjectRepositoryTest {

    @Test
    fun templateProjectGetsItsFolderRowAndAFreePortAndSlug() = runBlocking {
        val repo = controller().projects
        val express = ProjectTemplates.byId("express")!!
        val first = repo.create(express, "Demo API")
        // The second project has the same template and the same name, so it gets the slug with a
        // -2 suffix and the next port: 3001, after the first project's 3000.
        val second = repo.create(express, "Demo API")

        assertTrue(File(repo.appDir(first), "index.js").isFile)
        assertEquals("/srv/demo-api/current", repo.appPath(first))
        assertEquals("demo-api-2" to 3001, second.slug to second.port)
        assertEquals(3000, first.port)
        // The project list updates asynchronously, so the test polls it until it holds both ids in
        // creation order.
        await("rows listed") { repo.projects.value.map { it.id } == listOf(first.id, second.id) }
    }

    @Test
    fun envSecretsAreListedByNameAndDeletedWithTheProject() = runBlocking {
        val repo = controller().projects
        val p = repo.create(ProjectTemplates.byId("grammy")!!, "Bot")
        repo.setEnv(p.id, "API_KEY", "rahasia")
        repo.saveBotToken(p.id, "123456:abcdefghijklmnopqrstuvwxyz0123456789")
        // The bot token is listed under the env name BOT_TOKEN, next to the variable that was set
        // directly.
        assertEquals(listOf("API_KEY", "BOT_TOKEN"), repo.envNames(p.id))

        // With deleteFiles = true, both the project's secrets and its folder go away, which the
        // two asserts below check.
        repo.delete(p, deleteFiles = true)
        assertEquals(emptyList<String>(), repo.envNames(p.id))
        assertTrue(!repo.folder(p).exists())
    }

    @Test
    fun legacyBotTokenKeyMovesIntoTheProjectsEnv() {
        val secrets = SecretStore(app())
        // Project 7's key lacks the env segment, while project 8's key already has it. Only
        // project 7's key is rewritten, and its value is kept.
        secrets.put("project.7.BOT_TOKEN", "123456:lama")
        secrets.put("project.8.env.BOT_TOKEN", "123456:baru")
        val repo = controller().projects
        // The move happens after the repository is obtained, not synchronously, hence the poll.
        await("legacy key moved") { repo.envNames(7) == listOf("BOT_TOKEN") }
        assertEquals("123456:lama", repo.getEnv(7, "BOT_TOKEN"))
        assertEquals(listOf("project.7.env.BOT_TOKEN", "project.8.env.BOT_TOKEN"), secrets.keys("project."))
    }
}
