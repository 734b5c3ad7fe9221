/*
 * Suspend Room access to the projects table: insert, update, delete by id, and reads ordered by
 * createdAt, either once or as a Flow.
 */
package id.garrevan.app.core.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ProjectDao {
    /**
     * Returns the new row id; an id of 0 is bound as NULL, so SQLite assigns the key.
     */
    @Insert suspend fun insert(p: ProjectEntity): Long
    @Update suspend fun update(p: ProjectEntity)
    /**
     * Re-emits the whole list whenever the projects table changes.
     */
    @Query("SELECT * FROM projects ORDER BY createdAt") fun observeAll(): Flow<List<ProjectEntity>>
    @Query("SELECT * FROM projects ORDER BY createdAt") suspend fun getAll(): List<ProjectEntity>
    @Query("SELECT * FROM projects WHERE id = :id") suspend fun get(id: Long): ProjectEntity?
    @Query("UPDATE projects SET wantRunning = :want WHERE id = :id") suspend fun setWantRunning(id: Long, want: Boolean)
    @Query("DELETE FROM projects WHERE id = :id") suspend fun delete(id: Long)
}
