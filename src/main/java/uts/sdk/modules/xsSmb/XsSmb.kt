/*
 * Runs one SMB file operation per call and returns the outcome as a JSON string. `call` parses the
 * connection options and dispatches on the api name. Each operation hands its work to `withShare`,
 * which opens a fresh client, connection, session and share, runs the work, then closes
 * everything, so no state carries over between calls. Remote paths go through `norm` first. Any
 * exception on the way out is turned by `readable` into a Chinese message and wrapped by `fail` as
 * {"ok":false,"msg":...}.
 */
package uts.sdk.modules.xsSmb

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.Share
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.EnumSet
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

// SMB 客户端（基于 smbj）

// 设计：每个操作独立建连→做事→关连，不留会话、不维护状态
// 单点入口：call(api,opt,a,b,c)，字符串进字符串出

// 调用边界统一 try/catch，错误以中文消息的 JSON 返回，不往外抛

object XsSmb {

    // 入口：api + connectOptsJson{host,user,pass,domain,port} + 三个 String 参（按 api 解读）
    fun call(api: String, optsJson: String, a: String, b: String, c: String): String {
        try {
            // A blank options string becomes an empty object, so the call fails later with the
            // missing-host message. Malformed JSON throws here and is reported through `readable`.
            val opt = if (optsJson.trim().isEmpty()) JSONObject() else JSONObject(optsJson)
            return when (api) {
                "ping"     -> ping(opt, a)
                "list"     -> list(opt, a, b)
                "download" -> download(opt, a, b, c)
                "upload"   -> upload(opt, a, b, c)
                "mkdir"    -> mkdir(opt, a, b)
                "rename"   -> rename(opt, a, b, c)
                "del"      -> del(opt, a, b)
                else       -> fail("未知接口：" + api)
            }
        } catch (e: Throwable) {
            // Catching Throwable means even Errors come back as a failure JSON. The caller always
            // gets a string and never an exception.
            return fail(readable(e))
        }
    }

    // 一次操作的标准骨架：建连 → 鉴权 → 连共享 → 取到 DiskShare 交给 block 干活 → finally 逐层关闭
    // 鉴权走账号密码；账号为空时走匿名
    private fun <T> withShare(opt: JSONObject, share: String, block: (DiskShare) -> T): T {
        val host = opt.optString("host", "").trim()
        if (host.isEmpty()) throw IllegalArgumentException("没填服务器地址")
        // optInt falls back to 445 when the port is absent or not numeric.
        val port = opt.optInt("port", 445)
        val user = opt.optString("user", "")
        val pass = opt.optString("pass", "")
        val domain = opt.optString("domain", "")
        // A blank share name connects to IPC$, which is what ping relies on to test login alone.
        val shareName = share.trim().ifEmpty { "IPC$" }

        // The 20-second timeout is the only non-default setting. Slow or unreachable hosts surface
        // as timeout messages in `readable`.
        val cfg = SmbConfig.builder()
            .withTimeout(20, TimeUnit.SECONDS)
            .build()
        // A new client is built on every call and closed in the finally below, so nothing is
        // pooled or reused.
        val client = SMBClient(cfg)
        var conn: Connection? = null
        try {
            conn = client.connect(host, port)
            // An empty user selects anonymous login, and pass and domain are then ignored.
            // Otherwise the password is passed as a char array.
            val ac = if (user.isEmpty()) AuthenticationContext.anonymous()
                     else AuthenticationContext(user, pass.toCharArray(), domain)
            val session = conn.authenticate(ac)
            // IPC$ is a pipe share, not a disk share: only ping's block, which takes any Share,
            // runs on it.
            val sh = session.connectShare(shareName)
            @Suppress("UNCHECKED_CAST")
            return (block as (Share) -> T)(sh)
        } finally {
            // 逐层 close，任一层抛错不影响下一层（资源清理本身不让报错冒出去）
            try { conn?.close() } catch (e: Throwable) {}
            try { client.close() } catch (e: Throwable) {}
        }
    }

    // ping：测连通+鉴权+指定共享存在，不传 share 只测到鉴权成败 + 默认 IPC$
    private fun ping(opt: JSONObject, share: String): String {
        val shareName = share.trim()
        return withShare(opt, shareName) { sh: Share ->
            val r = JSONObject()
            r.put("ok", true)
            r.put("host", opt.optString("host", ""))
            // Reports IPC$ when no share was given, mirroring the fallback in `withShare`.
            r.put("share", if (shareName.isEmpty()) "IPC$" else shareName)
            // 列一下根目录，返回项目数
            if (shareName.isNotEmpty()) {
                var n = 0
                for (fi in (sh as DiskShare).list("")) {
                    if (fi.fileName != "." && fi.fileName != "..") n++
                }
                r.put("items", n)
            }
            r.toString()
        }
    }

    // 列目录：返回 {list:[{name,isDir,size,mtime}]}（已滤掉 . ..）
    private fun list(opt: JSONObject, share: String, path: String): String {
        // Unlike ping, listing insists on an explicit share, so it never falls back to IPC$.
        if (share.trim().isEmpty()) throw IllegalArgumentException("没填共享名")
        return withShare(opt, share) { sh ->
            val arr = JSONArray()
            // An empty or slash-only path normalises to "", which lists the share root.
            for (fi in sh.list(norm(path))) {
                val name = fi.fileName
                if (name == null || name == "." || name == "..") continue
                val isDir = (fi.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L
                var size = 0L
                // Directories always report size 0. Files report their end-of-file position in
                // bytes.
                if (!isDir) size = fi.endOfFile
                val o = JSONObject()
                o.put("name", name)
                o.put("isDir", isDir)
                o.put("size", size)
                // The modification time is sent as epoch milliseconds.
                o.put("mtime", fi.lastWriteTime.toEpochMillis())
                arr.put(o)
            }
            val r = JSONObject()
            r.put("ok", true)
            r.put("list", arr)
            r.toString()
        }
    }

    // 下载远端文件到本地绝对路径。流式拷贝，不进内存整包
    // 远端 remote 为共享名之后的路径
    private fun download(opt: JSONObject, share: String, remote: String, localPath: String): String {
        // Only the local path is checked up front; a bad remote path fails when the file is
        // opened.
        if (localPath.trim().isEmpty()) throw IllegalArgumentException("没给本地保存路径")
        return withShare(opt, share) { sh ->
            val f = sh.openFile(
                norm(remote),
                EnumSet.of(AccessMask.GENERIC_READ),
                null,
                SMB2ShareAccess.ALL,
                SMB2CreateDisposition.FILE_OPEN,
                null
            )
            try {
                val localFile = java.io.File(localPath)
                var p = localFile.parentFile
                // Missing local parent directories are created before the output stream is opened.
                if (p != null && !p.exists()) p.mkdirs()
                val ins = f.inputStream
                // FileOutputStream truncates an existing local file, so a download replaces it.
                val fos = FileOutputStream(localFile)
                try {
                    // Copies in 64 KiB chunks, so memory use does not grow with file size.
                    ins.copyTo(fos, 65536)
                } finally {
                    // Both streams close before the remote handle closes in the outer finally.
                    // Each close is isolated so one failure does not skip the other.
                    try { fos.close() } catch (e: Throwable) {}
                    try { ins.close() } catch (e: Throwable) {}
                }
                val r = JSONObject()
                r.put("ok", true)
                r.put("path", localFile.absolutePath)
                // The reported size is the local file length after the copy.
                r.put("size", localFile.length())
                r.toString()
            } finally {
                try { f.close() } catch (e: Throwable) {}
            }
        }
    }

    // 上传本地文件到远端路径（目录不存在自动不建，让用户先 mkdir；覆盖同名）
    private fun upload(opt: JSONObject, share: String, remote: String, localPath: String): String {
        val src = java.io.File(localPath)
        // Checked before connecting, so a missing local file costs no network round trip.
        if (!src.exists()) throw IllegalArgumentException("本地文件不存在：" + localPath)
        return withShare(opt, share) { sh ->
            val f = sh.openFile(
                norm(remote),
                EnumSet.of(AccessMask.GENERIC_WRITE),
                null,
                SMB2ShareAccess.ALL,
                SMB2CreateDisposition.FILE_OVERWRITE_IF,
                null
            )
            try {
                val os = f.outputStream
                val fis = FileInputStream(src)
                try {
                    fis.copyTo(os, 65536)
                    // Flushes before the streams are closed in the finally.
                    os.flush()
                } finally {
                    try { os.close() } catch (e: Throwable) {}
                    try { fis.close() } catch (e: Throwable) {}
                }
                val r = JSONObject()
                r.put("ok", true)
                // Echoes the normalised remote path, e.g. "\\in\\a.txt" comes back as "in/a.txt".
                r.put("path", norm(remote))
                r.put("size", src.length())
                r.toString()
            } finally {
                try { f.close() } catch (e: Throwable) {}
            }
        }
    }

    // 建目录（已存在不算错）
    private fun mkdir(opt: JSONObject, share: String, remote: String): String {
        return withShare(opt, share) { sh ->
            val p = norm(remote)
            // This check runs inside `withShare`, so a connection is opened even when the name is
            // empty.
            if (p.isEmpty()) throw IllegalArgumentException("没给目录名")
            // Checking first makes a repeated mkdir succeed instead of failing on a name
            // collision.
            if (!sh.folderExists(p)) sh.mkdir(p)
            val r = JSONObject()
            r.put("ok", true)
            r.toString()
        }
    }

    // 重命名（= 移动文件，扛去新父目录 = 剪切）
    private fun rename(opt: JSONObject, share: String, from: String, to: String): String {
        return withShare(opt, share) { sh ->
            val src = norm(from)
            // smbj sends the new name unconverted, so its separators become SMB's backslashes.
            val dst = norm(to).replace('/', '\\')
            if (src.isEmpty() || dst.isEmpty()) throw IllegalArgumentException("路径不能为空")
            // Directories and files are opened with different calls, both with DELETE access for
            // the rename. Passing true to rename allows an existing target to be replaced.
            if (sh.folderExists(src)) {
                val df = sh.openDirectory(
                    src, EnumSet.of(AccessMask.DELETE), null,
                    SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null
                )
                try { df.rename(dst, true) } finally {
                    try { df.close() } catch (e: Throwable) {}
                }
            } else {
                val f = sh.openFile(
                    src, EnumSet.of(AccessMask.DELETE), null,
                    SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null
                )
                try { f.rename(dst, true) } finally {
                    try { f.close() } catch (e: Throwable) {}
                }
            }
            val r = JSONObject()
            r.put("ok", true)
            r.toString()
        }
    }

    // 删除（文件或目录递归删，这层不拦）
    private fun del(opt: JSONObject, share: String, remote: String): String {
        return withShare(opt, share) { sh ->
            val p = norm(remote)
            // An empty normalised path would be the share root, so it is refused before anything
            // is deleted.
            if (p.isEmpty()) throw IllegalArgumentException("不能删共享根目录")
            // Folders are removed recursively with their contents; anything else is removed as a
            // file.
            if (sh.folderExists(p)) sh.rmdir(p, true)
            else sh.rm(p)
            val r = JSONObject()
            r.put("ok", true)
            r.toString()
        }
    }

    // 路径归一：统一用 / 分隔 + 清首尾斜杠
    private fun norm(p: String): String {
        // Backslashes become slashes, then leading and trailing slashes are stripped. For example,
        // " \\a\\b\\ " becomes "a/b", and "///" becomes "".
        var s = p.replace('\\', '/').trim()
        while (s.startsWith("/")) s = s.substring(1)
        while (s.endsWith("/")) s = s.substring(0, s.length - 1)
        return s
    }

    /**
     * Builds the failure shape that `call` returns for every error.
     */
    private fun fail(msg: String): String {
        val r = JSONObject()
        r.put("ok", false)
        r.put("msg", msg)
        return r.toString()
    }

    // 把真实异常归成人话（用户面最该看这个，不是 Java 类名）
    private fun readable(t: Throwable): String {
        // A null message becomes "", so none of the text checks match and the exception type
        // decides.
        val m = t.message ?: ""
        // This file's own checks throw IllegalArgumentException with a message already in words.
        if (t is IllegalArgumentException && m.isNotEmpty()) return m
        // Server status names are checked first, in order, and the first match wins.
        if (m.contains("STATUS_LOGON_FAILURE")) return "账号或密码不对"
        if (m.contains("STATUS_ACCOUNT_DISABLED")) return "这个账号被禁用了"
        if (m.contains("STATUS_ACCOUNT_LOCKED_OUT")) return "账号被锁定，稍后再试"
        if (m.contains("STATUS_PASSWORD_EXPIRED")) return "账号密码已过期"
        if (m.contains("STATUS_BAD_NETWORK_NAME")) return "共享名不存在，检查拼写（区分大小写）"
        if (m.contains("STATUS_ACCESS_DENIED")) return "没有访问权限（共享权限或文件夹安全设置）"
        if (m.contains("STATUS_OBJECT_NAME_NOT_FOUND")) return "这个文件或目录不存在"
        if (m.contains("STATUS_OBJECT_PATH_NOT_FOUND")) return "路径不存在"
        if (m.contains("STATUS_SHARING_VIOLATION")) return "文件正被别的程序占用，稍后再试"
        if (m.contains("STATUS_DELETE_PENDING")) return "文件正在被删除，稍后再试"
        if (m.contains("STATUS_OBJECT_NAME_COLLISION")) return "已经有同名的文件了"
        if (m.contains("STATUS_NOT_SUPPORTED")) return "服务器不支持这个操作"
        // 连接类
        if (m.contains("connect timed out") || m.contains("Read timed out") || m.contains("SocketTimeout")) {
            return "连接超时：检查 IP、是否在同一个 WiFi、445 端口有没有被防火墙挡"
        }
        if (m.contains("Failed to connect") || m.contains("Connection refused")) {
            return "服务器拒绝连接，445 端口没开或被防火墙挡了"
        }
        // These type checks catch network exceptions whose messages did not contain the phrases
        // above.
        if (t is SocketTimeoutException) return "连接超时：检查 IP、是否在同一个 WiFi、445 端口有没有被防火墙挡"
        if (t is ConnectException) return "连不上服务器，检查地址和 445 端口"
        if (t is UnknownHostException) return "地址解析不了，IP 填错了？"
        if (m.contains("Connection reset") || m.contains("Broken pipe")) {
            return "连接被服务器重置，可能强制要求 SMB 签名或加密"
        }
        if (m.contains("SMB1") || m.contains("dialect")) {
            return "服务器不支持 SMB2/3，请在 NAS 上把 SMB2 打开（SMB1 已被 smbj 放弃）"
        }
        if (m.contains("Unable to determine")) {
            return "协议协商失败，服务器可能只开了 SMB1"
        }
        // 兜底：异常类名 + 原文
        val cls = t.javaClass.simpleName
        // The fallback is the class name, joined to the message with a full-width colon when there
        // is one.
        return if (m.isEmpty()) cls else "$cls：$m"
    }
}
