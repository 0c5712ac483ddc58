/*
 * Room database holding the movie history, watchlist and Plex library tables, and handing out one
 * shared instance per process. Callers reach each table through its DAO accessor. The instance is
 * created lazily behind a double-checked lock on the companion object.
 */
package com.evrerix.requestapp.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [MovieEntity::class, WatchlistEntity::class, PlexLibraryEntity::class], version = 4, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun movieDao(): MovieDao
    abstract fun watchlistDao(): WatchlistDao
    abstract fun plexLibraryDao(): PlexLibraryDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // The fast path reads the volatile field without locking, so only the first callers
            // compete for the lock.
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock, so a caller that waited here reuses the instance
                INSTANCE?.let { return it }
                // The database is built on the application context so the singleton does not hold
                // on to an activity. With destructive fallback, any version change that has no
                // migration drops and recreates the tables, losing stored rows.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "request_app_database"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
