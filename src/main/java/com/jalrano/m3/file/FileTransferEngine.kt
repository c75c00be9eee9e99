/*
 * Receives and sends single files over TCP, each as length-prefixed encrypted frames: one header
 * frame carrying id, name and size, then data frames of at most 64KB plaintext. startReceiver
 * binds a listening socket and runs an accept loop that hands each connection to handleInbound.
 * handleInbound decrypts frames with the opener fetched for that connection, streams them into a
 * .part file, renames it to the sanitized-id name and replies with one ACK byte. sendFile is the
 * matching sender: it seals the header and data frames with the caller's FrameSealer, then waits
 * for that ACK. serverSocket and acceptJob are read and replaced from different threads by
 * startReceiver, stopReceiver and boundPort.
 */
package com.jalrano.m3.file

import android.util.Log
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 文件传输引擎：监听口接收落地到媒体目录 + 流式分块发送。
 *
 * 每块（头部 + 每个 64KB 数据块）都是一个独立的 `[4B big-endian 长度][密文块]` 帧，
 * 由调用方提供的 [FrameSealer]/[FrameOpener] 加解密；落地阶段任何解密/校验失败即丢弃 `.part` 并断开，
 * 落地后再回 1 字节确认（ACK）。
 *
 * 安全不变量：
 *  - 落地文件名由 `<id>` 净化（仅字母数字与 `-`）+ 元数据扩展名决定，不穿透为路径：
 *    头部 id 未经净化 → 拒收断开，文件名恒为 `<净化 id><扩展名>`。
 *  - 先写 `<名>.part`，全量写完后改名；失败丢 `.part`（[sweepPartialFiles] 启动期清理残留）。
 *  - 单文件 [MAX_FILE_BYTES]（200MB）；分块传输让峰值内存 = 单块，单块总帧 ≤ [MAX_FRAME_BYTES]。
 *
 * @param mediaDir 媒体落地目录。
 * @param scope 承载接收协程。
 */
class FileTransferEngine(
    private val mediaDir: File,
    private val scope: CoroutineScope,
) {
    /**
     * Volatile because the socket is set in startReceiver and read or cleared by boundPort and
     * stopReceiver, possibly on other threads.
     */
    @Volatile
    private var serverSocket: ServerSocket? = null

    @Volatile
    private var acceptJob: Job? = null

    /** 已绑定监听口（未启动返 null）。 */
    fun boundPort(): Int? = serverSocket?.takeIf { it.localPort > 0 }?.localPort

    /** 监听本端文件接收口。 */
    fun startReceiver(
        port: Int = DEFAULT_PORT,
        openerProvider: () -> FrameOpener?,
    ): Result<Unit> = try {
        // The directory must exist first, otherwise listFiles in the sweep and later .part writes
        // have nowhere to go.
        if (!mediaDir.exists()) mediaDir.mkdirs()
        // Sweeping before bind means no new connection can be writing a .part file that this
        // cleanup would delete.
        sweepPartialFiles()
        val server = ServerSocket().apply {
            // On a bind failure the unbound socket is closed so it does not leak; rethrowing sends
            // control to the outer catch, which returns Result.failure.
            try {
                reuseAddress = true
                bind(InetSocketAddress(port))
            } catch (e: Exception) {
                runCatching { close() }
                throw e
            }
        }
        serverSocket = server
        acceptJob = scope.launch(Dispatchers.IO) {
            Log.i(TAG, "文件接收器已启动 port=${server.localPort}")
            while (!server.isClosed) {
                val sock = try {
                    server.accept()
                } catch (_: Exception) {
                    break // close() 令 accept 抛出，正常退出
                }
                // Each connection runs in its own child coroutine, so a long transfer does not
                // block accepting the next one.
                launch(Dispatchers.IO) { handleInbound(sock, openerProvider) }
            }
            Log.i(TAG, "文件接收器已停止")
        }
        Result.success(Unit)
    } catch (e: Exception) {
        Log.e(TAG, "文件接收器启动失败 port=$port", e)
        Result.failure(e)
    }

    fun stopReceiver() {
        // Closing the socket first makes the blocked accept() throw, which ends the loop;
        // cancelling the job afterwards stops the coroutine.
        runCatching { serverSocket?.close() }
        serverSocket = null
        acceptJob?.cancel()
        acceptJob = null
    }

    /** 落地文件路径：`<净化 id><扩展名>`。 */
    fun receivedFile(transferId: String, fileName: String): File =
        File(mediaDir, sanitizeId(transferId) + extOf(fileName))

    /** 入站帧解密的接收侧；解密失败返 null。 */
    fun interface FrameOpener {
        fun open(blob: ByteArray): ByteArray?
    }

    /** 逐帧加密的发送侧（头部 + 每个 64KB 数据块一帧）。 */
    fun interface FrameSealer {
        fun seal(plain: ByteArray): ByteArray
    }

    /** 处理一条入站连接：头部块 → 流式分块落 `.part` → 校验 → 改名 → ACK。任何失败丢弃 `.part`。 */
    private fun handleInbound(socket: Socket, openerProvider: () -> FrameOpener?) {
        var partFile: File? = null
        var success = false
        try {
            // The timeout applies to each blocking read, so a stalled sender raises
            // SocketTimeoutException after 20 s, which is caught, and the .part file is removed.
            socket.soTimeout = IO_TIMEOUT_MS
            // 会话未就绪 → 无密钥，拒绝本条入站（不可解则不落盘）
            val opener = openerProvider() ?: run {
                Log.w(TAG, "会话未就绪，拒绝入站文件连接 from=${socket.inetAddress?.hostAddress}")
                return
            }
            val input = DataInputStream(
                socket.getInputStream().let { it as? BufferedInputStream ?: BufferedInputStream(it, IO_BUFFER_BYTES) },
            )
            // A missing length (null from readFrame) or a failed decrypt both return here, before
            // any file is created.
            val header = readFrame(input)?.let(opener::open) ?: run {
                Log.w(TAG, "头部块解密失败（非对端或密钥不符），已断开")
                return
            }
            val meta = parseHeader(header) ?: run {
                Log.w(TAG, "头部格式非法，已断开")
                return
            }
            val (transferId, fileName, fileSize) = meta
            if (fileSize <= 0 || fileSize > MAX_FILE_BYTES) {
                Log.w(TAG, "文件大小非法（$fileSize B），拒绝")
                return
            }
            val dest = receivedFile(transferId, fileName)
            val part = File(dest.parentFile, dest.name + PART_SUFFIX)
            // Recorded before the file is opened, so the finally block can delete the .part file
            // even if opening or writing fails.
            partFile = part
            var received = 0L
            part.outputStream().buffered(IO_BUFFER_BYTES).use { out ->
                while (received < fileSize) {
                    val blob = readFrame(input)
                        ?: throw IOException("流提前结束（$received/$fileSize B）")
                    val chunk = opener.open(blob)
                        ?: throw IOException("数据块解密失败（$received/$fileSize B）")
                    // Rejects data past the declared size: with fileSize 100000 and received
                    // 65536, a further 65536-byte chunk gives 131072 > 100000 and throws. The loop
                    // therefore exits only when received equals fileSize exactly.
                    if (received + chunk.size > fileSize) throw IOException("数据超出声明大小，疑似协议错乱")
                    out.write(chunk)
                    received += chunk.size
                }
            }
            // Removes any earlier file landed under the same id so the rename can take its place.
            if (dest.exists()) dest.delete()
            // File.renameTo 不抛异常、改名失败返 false，须显式检查
            if (!part.renameTo(dest)) {
                throw IOException("改名失败：${part.name} → ${dest.name}")
            }
            // Set before the ACK is written, so a failing ACK write does not delete the file that
            // has already been renamed.
            success = true
            socket.getOutputStream().apply {
                write(ACK_BYTE)
                flush()
            }
            Log.i(TAG, "文件已落地 ${dest.name}（$received B）")
        } catch (e: Exception) {
            Log.w(TAG, "入站传输中断：${e.message}")
        } finally {
            if (!success) partFile?.let { if (it.exists()) it.delete() } // 不残留半成品
            runCatching { socket.close() }
        }
    }

    /**
     * 流式发送：读 [file] → 头部块 + 分块加密写至 [host]:[port]，每块回报
     * (sentBytes, totalBytes)，不含重试语义。成功判定：对端回 ACK 才算 Ok。
     *
     * 单文件 ≤ [MAX_FILE_BYTES]（与接收端同上限）；超限/不可读/连接或对端确认失败 → Err。
     *
     * @param sealer 每明文块加密。
     * @param onProgress (sentBytes, totalBytes) 发送进度回调。
     */
    suspend fun sendFile(
        file: File,
        transferId: String,
        host: String,
        port: Int = DEFAULT_PORT,
        sealer: FrameSealer,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): Result<Unit> =
        withContext(Dispatchers.IO) {
            // The same checks the receiver applies, so an empty file or one over 200MB fails
            // locally without connecting.
            if (!file.isFile) return@withContext Result.failure(IOException("文件不存在：${file.path}"))
            val totalBytes = file.length()
            if (totalBytes <= 0 || totalBytes > MAX_FILE_BYTES) {
                return@withContext Result.failure(
                    IOException("文件大小非法（${totalBytes} B，上限 200MB）"),
                )
            }
            try {
                // use closes the socket on every path, including the early failure return inside
                // the block.
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                    socket.soTimeout = IO_TIMEOUT_MS
                    val output = DataOutputStream(
                        socket.getOutputStream().buffered(IO_BUFFER_BYTES),
                    )
                    writeFrame(output, sealer.seal(buildHeader(transferId, file.name, totalBytes)))
                    var sent = 0L
                    file.inputStream().buffered(IO_BUFFER_BYTES).use { input ->
                        val buf = ByteArray(CHUNK_BYTES)
                        while (true) {
                            val n = input.read(buf)
                            if (n <= 0) break
                            // The slice holds only the bytes actually read, so a short final read
                            // is not padded. Each sealed frame must stay within CHUNK_BYTES + 64
                            // bytes or the receiver's readFrame throws.
                            val chunk = buf.copyOf(n)
                            writeFrame(output, sealer.seal(chunk))
                            sent += n
                            onProgress(sent, totalBytes)
                        }
                    }
                    // Without this flush, buffered frames could stay unsent while this side waits
                    // for the ACK, and both ends would block until the read timeout.
                    output.flush()
                    // 落地确认：对端回 1 字节 ACK（-1 = 对端关流 = 落地失败）
                    val ack = socket.getInputStream().read()
                    if (ack != ACK_BYTE) {
                        return@withContext Result.failure(IOException("对端未确认落地（ack=$ack），传输视为失败"))
                    }
                }
                Log.i(TAG, "文件发送完成并获对端确认 ${file.name}（$totalBytes B）")
                Result.success(Unit)
            } catch (e: Exception) {
                Log.w(TAG, "文件发送失败：${e.message}")
                Result.failure(e)
            }
        }

    // ============ 帧 ============

    /** 写一帧：[4B big-endian 长度][该长度的密文块]。 */
    private fun writeFrame(out: DataOutputStream, blob: ByteArray) {
        // DataOutputStream.writeInt writes 4 bytes big-endian, matching readInt on the receiving
        // side.
        out.writeInt(blob.size)
        out.write(blob)
    }

    /** 读一帧密文块（调用方解密）；读不到长度返 null，超限 throw。 */
    private fun readFrame(input: DataInputStream): ByteArray? {
        val size = try {
            input.readInt()
        } catch (_: IOException) {
            return null
        }
        // This bound also covers the header frame, and it rejects a zero or negative length before
        // any buffer is allocated.
        if (size <= 0 || size > MAX_FRAME_BYTES) throw IOException("块长非法：${size} B（上限 $MAX_FRAME_BYTES B）")
        val blob = ByteArray(size)
        input.readFully(blob)
        return blob
    }

    /** 构建头部块明文：[len(id)][id][len(name)][name][totalSize:long]。 */
    private fun buildHeader(transferId: String, fileName: String, totalBytes: Long): ByteArray {
        val idBytes = transferId.toByteArray(Charsets.UTF_8)
        val nameBytes = fileName.toByteArray(Charsets.UTF_8)
        // The buffer size follows the field layout: an 8-byte id and the name "a.jpg" give 4 + 8 +
        // 4 + 5 + 8 = 29 bytes.
        return ByteBuffer.allocate(4 + idBytes.size + 4 + nameBytes.size + 8).apply {
            putInt(idBytes.size)
            put(idBytes)
            putInt(nameBytes.size)
            put(nameBytes)
            putLong(totalBytes)
        }.array()
    }

    /** 解析头部块明文（与 [buildHeader] 对称）；越界/字节不足返 null，由调用方拒收断开。 */
    private fun parseHeader(plain: ByteArray): Triple<String, String, Long>? {
        try {
            val buf = ByteBuffer.wrap(plain)
            val idLen = buf.int
            // Lengths are counted in UTF-8 bytes, not characters.
            if (idLen !in 1..64) return null
            val idBytes = ByteArray(idLen).also { buf.get(it) }
            val nameLen = buf.int
            if (nameLen !in 0..<256) return null
            val nameBytes = ByteArray(nameLen).also { buf.get(it) }
            val size = buf.long
            val id = String(idBytes, Charsets.UTF_8)
            // 解出的 id 须已是净化形态，否则视为非法拒收，文件名才恒为 <净化 id><扩展名>
            if (sanitizeId(id) != id) return null
            return Triple(id, String(nameBytes, Charsets.UTF_8), size)
        } catch (_: Exception) {
            return null // 字节不足等 = 非法，由调用方拒收断开
        }
    }

    /** 仅保留字母数字与 '-' 并截至 64 字符（绝不穿透为路径片段）。 */
    private fun sanitizeId(id: String): String =
        id.filter { it.isLetterOrDigit() || it == '-' }.take(64)

    /** 取文件名扩展名（含点，小写，仅字母数字，≤6 字符）；无/非法 → ""。 */
    private fun extOf(fileName: String): String {
        // Takes the text after the last dot: "Photo.JPEG" gives ".jpeg", "a.tar.gz" gives ".gz",
        // "x.abcdefg" gives ".abcde", and a name with no dot gives "".
        val ext = fileName.substringAfterLast('.', "").filter { it.isLetterOrDigit() }.take(5)
        return if (ext.isEmpty()) "" else ".${ext.lowercase()}"
    }

    /** 启动期清理残留半成品 .part。 */
    private fun sweepPartialFiles() {
        // listFiles returns null when the directory cannot be listed, in which case nothing is
        // deleted.
        mediaDir.listFiles { f -> f.name.endsWith(PART_SUFFIX) }?.forEach {
            Log.i(TAG, "清理残留半成品：${it.name}")
            it.delete()
        }
    }

    companion object {
        private const val TAG = "VAID-M3-FILE"

        /** 文件接收监听口。 */
        const val DEFAULT_PORT = 47831

        /** 单文件上限。分块传输后峰值内存 = 单块（≤64KB）；落地仍整文件写盘。 */
        const val MAX_FILE_BYTES = 200L * 1024 * 1024 // 200MB

        /** 单文件软告警阈值（20MB）；超 MAX_FILE_BYTES 硬拒。 */
        const val WARN_FILE_BYTES = 20L * 1024 * 1024 // 20MB

        /** 单块明文上限（发送按此分块）。 */
        private const val CHUNK_BYTES = 64 * 1024

        /** 单帧密文上限：明文块 + 64 B 余量。读帧超此 = 协议错乱/滥用，断开。 */
        private const val MAX_FRAME_BYTES = CHUNK_BYTES + 64

        /** 落地完成确认字节（对端回传，发送方收到才算成功）。 */
        private const val ACK_BYTE = 0x56 // 'V'

        /** 半成品后缀（落地前先写 .part，校验后改名；清理时按它识别）。 */
        private const val PART_SUFFIX = ".part"

        /** 连接 / 读写超时（防半开连接挂死接收/发送协程）。 */
        private const val CONNECT_TIMEOUT_MS = 5_000

        /**
         * Applied as soTimeout on both sides, so it limits each individual read, including the
         * sender's wait for the ACK, not the whole transfer.
         */
        private const val IO_TIMEOUT_MS = 20_000

        /** 流式 IO 缓冲区大小。 */
        private const val IO_BUFFER_BYTES = 8192
    }
}
