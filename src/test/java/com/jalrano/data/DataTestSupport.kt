package com.jalrano.data

import android.content.Context
import androidx.room.Room
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.punch.DirectChannel
import com.jalrano.m2.db.M2Database
import com.jalrano.m3.pay.db.M3PayDatabase
import java.io.IOException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/** Two ends of an in-memory direct link; [up] = false makes sends fail like a dropped path. */
class PipeChannel(override val peer: PeerRef) : DirectChannel {
    private val inbox = Channel<ByteArray>(Channel.UNLIMITED)
    lateinit var other: PipeChannel
    @Volatile var up = true

    override fun incoming(): Flow<ByteArray> = inbox.receiveAsFlow()
    override suspend fun send(payload: ByteArray): Result<Unit> =
        if (up) { other.inbox.send(payload); Result.success(Unit) } else Result.failure(IOException("link down"))
    override suspend fun close() {}

    companion object {
        /** Returns (channel held by a, channel held by b). */
        fun pair(a: PeerRef, b: PeerRef): Pair<PipeChannel, PipeChannel> {
            val atA = PipeChannel(b)
            val atB = PipeChannel(a)
            atA.other = atB; atB.other = atA
            return atA to atB
        }
    }
}

val PEER_A = PeerRef("a".repeat(32))
val PEER_B = PeerRef("b".repeat(32))

/** The pay database as VaidApplication builds it. */
fun payDb(ctx: Context, name: String = "vaid-m3-pay.db"): M3PayDatabase =
    Room.databaseBuilder(ctx, M3PayDatabase::class.java, name)
        .addMigrations(
            M3PayDatabase.MIGRATION_1_2, M3PayDatabase.MIGRATION_2_3, M3PayDatabase.MIGRATION_3_4,
            M3PayDatabase.MIGRATION_4_5, M3PayDatabase.MIGRATION_5_6, M3PayDatabase.MIGRATION_6_7,
            M3PayDatabase.MIGRATION_7_8,
        ).build()

/** M2Database.get keeps one instance per process; each Robolectric test starts with a fresh one. */
fun resetM2() {
    val f = M2Database::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (f.get(null) as M2Database?)?.close()
    f.set(null, null)
}
