/*
 * Exercises the SMB module against a live Samba server whose host, port, user, password and share
 * come from environment variables, failing at once when one is unset. call passes an api name, the
 * options as JSON and up to three strings. It asserts that err stayed empty and parses the single
 * ok answer, so failures too come back there with a msg field. The main test works inside a fresh
 * folder from mkdir through delete; the last test checks each message.
 */
package uts.sdk.modules.xsSmb

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.Answers
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/** Runs against the Samba server that .ci/smbd starts; its settings come from the environment. */
@RunWith(RobolectricTestRunner::class)
class SmbTest {
    private fun env(k: String) = System.getenv(k) ?: throw IllegalStateException("$k not set: start .ci/smbd and source target/samba/env")
    private val share = env("XS_SMB_SHARE")
    private val opts = JSONObject().put("host", env("XS_SMB_HOST")).put("port", env("XS_SMB_PORT").toInt())
        .put("user", env("XS_SMB_USER")).put("pass", env("XS_SMB_PASS"))
    private val dir = Files.createTempDirectory("smb").toFile()

    /**
     * a is the share; b and c are the paths, remote first, then the local file or the new name.
     */
    private fun call(api: String, a: String, b: String = "", c: String = "", o: JSONObject = opts): JSONObject {
        val ok = Answers(); val err = Answers()
        callByJs(api, o.toString(), a, b, c, ok, err)
        assertEquals(listOf<Any?>(), err.got)
        return JSONObject(ok.got.single() as String)
    }

    private fun names(path: String) = call("list", share, path).getJSONArray("list").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.associateBy { it.getString("name") }
    }

    @Test
    fun pingsWithAndWithoutAShare() {
        assertEquals("IPC$", call("ping", "").getString("share"))
        val r = call("ping", share)
        assertEquals(share, r.getString("share"))
        assertEquals(names("").size, r.getInt("items"))
    }

    @Test
    fun uploadsListsDownloadsRenamesAndDeletes() {
        val base = "t" + System.nanoTime()
        val one = File(dir, "one.txt").apply { writeText("第一份") }
        val two = File(dir, "two.bin").apply { writeBytes(ByteArray(100_000) { it.toByte() }) }
        // The third call repeats the second with slashes around it; only the absence of an err
        // answer is checked, not its ok flag.
        call("mkdir", share, base); call("mkdir", share, "$base/in"); call("mkdir", share, "/$base/in/")
        // A backslash separator is accepted here. The three characters are 9 bytes in UTF-8, the
        // size both sides must agree on.
        assertEquals(one.length(), call("upload", share, "$base\\one.txt", one.path).getLong("size"))
        assertEquals("$base/in/two.bin", call("upload", share, "$base/in/two.bin", two.path).getString("path"))

        assertTrue(names("").getValue(base).getBoolean("isDir"))
        val listed = names(base)
        assertEquals(setOf("one.txt", "in"), listed.keys)
        assertEquals(listOf(false, one.length()), listed.getValue("one.txt").let { listOf(it.getBoolean("isDir"), it.getLong("size")) })
        assertEquals(listOf(true, 0L), listed.getValue("in").let { listOf(it.getBoolean("isDir"), it.getLong("size")) })
        // Server and test clocks must agree within a minute for this to hold.
        assertTrue(Math.abs(listed.getValue("one.txt").getLong("mtime") - System.currentTimeMillis()) < 60_000)
        assertEquals(100_000L, names("$base/in").getValue("two.bin").getLong("size"))

        val back = File(dir, "back/two.bin")
        assertEquals(100_000L, call("download", share, "$base/in/two.bin", back.path).getLong("size"))
        assertArrayEquals(two.readBytes(), back.readBytes())

        call("rename", share, "$base/one.txt", "$base/uno.txt")
        call("rename", share, "$base/in", "$base/sub")
        assertEquals(setOf("uno.txt", "sub"), names(base).keys)
        call("del", share, "$base/uno.txt")
        // sub still holds two.bin, so del must remove a folder with its contents.
        call("del", share, "$base/sub")
        assertEquals(setOf<String>(), names(base).keys)
        call("del", share, base)
    }

    @Test
    fun answersMistakes() {
        // opts is copied before a field is changed, keeping the shared options intact.
        assertEquals("账号或密码不对", call("ping", share, o = JSONObject(opts.toString()).put("pass", "wrong")).getString("msg"))
        assertEquals("共享名不存在，检查拼写（区分大小写）", call("ping", "NoSuchShare").getString("msg"))
        assertEquals("没填服务器地址", call("ping", share, o = JSONObject()).getString("msg"))
        assertEquals("未知接口：copy", call("copy", share).getString("msg"))
        assertEquals("这个文件或目录不存在", call("download", share, "none.txt", File(dir, "x").path).getString("msg"))
        assertEquals("不能删共享根目录", call("del", share, "/").getString("msg"))
        // Binds a free port and closes it at once, so a connection there is normally refused; the
        // expected message names 445 all the same.
        val free = ServerSocket(0).use { it.localPort }
        assertEquals("服务器拒绝连接，445 端口没开或被防火墙挡了",
            call("ping", "", o = JSONObject(opts.toString()).put("port", free)).getString("msg"))
    }
}
