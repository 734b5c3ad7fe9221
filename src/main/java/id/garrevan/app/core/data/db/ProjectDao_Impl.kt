package id.garrevan.app.core.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ProjectDao_Impl(
  __db: RoomDatabase,
) : ProjectDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfProjectEntity: EntityInsertAdapter<ProjectEntity>

  private val __updateAdapterOfProjectEntity: EntityDeleteOrUpdateAdapter<ProjectEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfProjectEntity = object : EntityInsertAdapter<ProjectEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `projects` (`id`,`name`,`slug`,`type`,`runtime`,`port`,`startCommand`,`template`,`wantRunning`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, `entity`: ProjectEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.slug)
        statement.bindText(4, __projectType_enumToString(entity.type))
        statement.bindText(5, __runtime_enumToString(entity.runtime))
        val _tmpPort: Int? = entity.port
        if (_tmpPort == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpPort.toLong())
        }
        statement.bindText(7, entity.startCommand)
        val _tmpTemplate: String? = entity.template
        if (_tmpTemplate == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpTemplate)
        }
        val _tmp: Int = if (entity.wantRunning) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindLong(10, entity.createdAt)
      }
    }
    this.__updateAdapterOfProjectEntity = object : EntityDeleteOrUpdateAdapter<ProjectEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `projects` SET `id` = ?,`name` = ?,`slug` = ?,`type` = ?,`runtime` = ?,`port` = ?,`startCommand` = ?,`template` = ?,`wantRunning` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, `entity`: ProjectEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.slug)
        statement.bindText(4, __projectType_enumToString(entity.type))
        statement.bindText(5, __runtime_enumToString(entity.runtime))
        val _tmpPort: Int? = entity.port
        if (_tmpPort == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpPort.toLong())
        }
        statement.bindText(7, entity.startCommand)
        val _tmpTemplate: String? = entity.template
        if (_tmpTemplate == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpTemplate)
        }
        val _tmp: Int = if (entity.wantRunning) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindLong(10, entity.createdAt)
        statement.bindLong(11, entity.id)
      }
    }
  }

  public override suspend fun insert(p: ProjectEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfProjectEntity.insertAndReturnId(_connection, p)
    _result
  }

  public override suspend fun update(p: ProjectEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __updateAdapterOfProjectEntity.handle(_connection, p)
  }

  public override fun observeAll(): Flow<List<ProjectEntity>> {
    val _sql: String = "SELECT * FROM projects ORDER BY createdAt"
    return createFlow(__db, false, arrayOf("projects")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfRuntime: Int = getColumnIndexOrThrow(_stmt, "runtime")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfStartCommand: Int = getColumnIndexOrThrow(_stmt, "startCommand")
        val _columnIndexOfTemplate: Int = getColumnIndexOrThrow(_stmt, "template")
        val _columnIndexOfWantRunning: Int = getColumnIndexOrThrow(_stmt, "wantRunning")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ProjectEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProjectEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpType: ProjectType
          _tmpType = __projectType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpRuntime: Runtime
          _tmpRuntime = __runtime_stringToEnum(_stmt.getText(_columnIndexOfRuntime))
          val _tmpPort: Int?
          if (_stmt.isNull(_columnIndexOfPort)) {
            _tmpPort = null
          } else {
            _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          }
          val _tmpStartCommand: String
          _tmpStartCommand = _stmt.getText(_columnIndexOfStartCommand)
          val _tmpTemplate: String?
          if (_stmt.isNull(_columnIndexOfTemplate)) {
            _tmpTemplate = null
          } else {
            _tmpTemplate = _stmt.getText(_columnIndexOfTemplate)
          }
          val _tmpWantRunning: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWantRunning).toInt()
          _tmpWantRunning = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              ProjectEntity(_tmpId,_tmpName,_tmpSlug,_tmpType,_tmpRuntime,_tmpPort,_tmpStartCommand,_tmpTemplate,_tmpWantRunning,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<ProjectEntity> {
    val _sql: String = "SELECT * FROM projects ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfRuntime: Int = getColumnIndexOrThrow(_stmt, "runtime")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfStartCommand: Int = getColumnIndexOrThrow(_stmt, "startCommand")
        val _columnIndexOfTemplate: Int = getColumnIndexOrThrow(_stmt, "template")
        val _columnIndexOfWantRunning: Int = getColumnIndexOrThrow(_stmt, "wantRunning")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ProjectEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProjectEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpType: ProjectType
          _tmpType = __projectType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpRuntime: Runtime
          _tmpRuntime = __runtime_stringToEnum(_stmt.getText(_columnIndexOfRuntime))
          val _tmpPort: Int?
          if (_stmt.isNull(_columnIndexOfPort)) {
            _tmpPort = null
          } else {
            _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          }
          val _tmpStartCommand: String
          _tmpStartCommand = _stmt.getText(_columnIndexOfStartCommand)
          val _tmpTemplate: String?
          if (_stmt.isNull(_columnIndexOfTemplate)) {
            _tmpTemplate = null
          } else {
            _tmpTemplate = _stmt.getText(_columnIndexOfTemplate)
          }
          val _tmpWantRunning: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWantRunning).toInt()
          _tmpWantRunning = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              ProjectEntity(_tmpId,_tmpName,_tmpSlug,_tmpType,_tmpRuntime,_tmpPort,_tmpStartCommand,_tmpTemplate,_tmpWantRunning,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(id: Long): ProjectEntity? {
    val _sql: String = "SELECT * FROM projects WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfRuntime: Int = getColumnIndexOrThrow(_stmt, "runtime")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfStartCommand: Int = getColumnIndexOrThrow(_stmt, "startCommand")
        val _columnIndexOfTemplate: Int = getColumnIndexOrThrow(_stmt, "template")
        val _columnIndexOfWantRunning: Int = getColumnIndexOrThrow(_stmt, "wantRunning")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: ProjectEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpType: ProjectType
          _tmpType = __projectType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpRuntime: Runtime
          _tmpRuntime = __runtime_stringToEnum(_stmt.getText(_columnIndexOfRuntime))
          val _tmpPort: Int?
          if (_stmt.isNull(_columnIndexOfPort)) {
            _tmpPort = null
          } else {
            _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          }
          val _tmpStartCommand: String
          _tmpStartCommand = _stmt.getText(_columnIndexOfStartCommand)
          val _tmpTemplate: String?
          if (_stmt.isNull(_columnIndexOfTemplate)) {
            _tmpTemplate = null
          } else {
            _tmpTemplate = _stmt.getText(_columnIndexOfTemplate)
          }
          val _tmpWantRunning: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWantRunning).toInt()
          _tmpWantRunning = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              ProjectEntity(_tmpId,_tmpName,_tmpSlug,_tmpType,_tmpRuntime,_tmpPort,_tmpStartCommand,_tmpTemplate,_tmpWantRunning,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setWantRunning(id: Long, want: Boolean): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE projects SET wantRunning = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (want) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun delete(id: Long): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM projects WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  private fun __projectType_enumToString(_value: ProjectType): String = when (_value) {
    ProjectType.STATIC -> "STATIC"
    ProjectType.WEB -> "WEB"
    ProjectType.BOT -> "BOT"
  }

  private fun __runtime_enumToString(_value: Runtime): String = when (_value) {
    Runtime.NODE -> "NODE"
    Runtime.PYTHON -> "PYTHON"
    Runtime.NONE -> "NONE"
  }

  private fun __projectType_stringToEnum(_value: String): ProjectType = when (_value) {
    "STATIC" -> ProjectType.STATIC
    "WEB" -> ProjectType.WEB
    "BOT" -> ProjectType.BOT
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " +
        _value)
  }

  private fun __runtime_stringToEnum(_value: String): Runtime = when (_value) {
    "NODE" -> Runtime.NODE
    "PYTHON" -> Runtime.PYTHON
    "NONE" -> Runtime.NONE
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
