package com.allavel.launcher.features.modpacks.share

import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.net.getWithRetry
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.features.modpacks.ModpacksStrings
import com.allavel.launcher.features.modpacks.enzpack.Enzpack
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.ChannelProvider
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toByteReadChannel
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlin.io.path.name

/**
 * Client của luồng **chia sẻ modpack**.
 *
 * Tải LÊN và xoá cần Bearer; xem thông tin và TẢI về không gửi token. Khi tải về, file được ghi
 * vào `.part`, đối chiếu SHA-256 (với `X-Content-SHA256` của server và hash mong đợi nếu có) rồi
 * mới move vào chỗ đích.
 */
class ShareClient(
    private val http: HttpClient,
    /**
     * URL gốc của server chia sẻ, **bỏ dấu `/` cuối**. Lambda để đọc cấu hình tại thời điểm gọi.
     */
    private val baseUrl: () -> String,
    storeFile: Path,
) {
    /**
     * Danh sách bản mình đã tải lên. Mọi thao tác ghi đều đi qua [JsonFileStore], không
     * đọc-sửa-ghi tay.
     */
    private val store = JsonFileStore(storeFile, LocalShares.serializer()) { LocalShares() }

    /** Snapshot chỉ đọc cho UI render; chạm luồng ghi thì qua các hàm. */
    val shares: StateFlow<LocalShares> = store.state

    /**
     * Tải một file `.mrpack` hoặc `.enzpack` lên. Ném [UserFacingException] nếu file vượt
     * [MAX_UPLOAD] hoặc server trả lỗi.
     */
    suspend fun upload(token: String, mrpack: Path, title: String?): ShareCreated {
        val enzpack = withContext(Dispatchers.IO) { Enzpack.isEnzpack(mrpack) }
        val size = withContext(Dispatchers.IO) { Files.size(mrpack) }
        // The check runs before any request is built. The message shows megabytes, for example 50
        // × 1024 × 1024 / (1024 × 1024) = 50.
        if (size > MAX_UPLOAD) {
            throw UserFacingException(
                UiText.of(ModpacksStrings.tooLargeToShare, MAX_UPLOAD / (1024 * 1024)),
            )
        }
        val endpoint = "${baseUrl()}/v1/shares"
        val form = formData {
            // A blank title is left out; a trimmed title is cut to 100 characters.
            title?.trim()?.takeIf { it.isNotEmpty() }?.let {
                append("title", it.take(100))
            }
            // Gói enzpack luôn được gửi với đuôi `.enzpack`.
            val name = mrpack.name.replace("\"", "").let { raw ->
                if (enzpack && !Enzpack.isEnzpackName(raw)) "$raw.enzpack" else raw
            }
            // The provider opens a new stream each time it is called. `size` gives the part its
            // length.
            append("file", ChannelProvider(size) { Files.newInputStream(mrpack).toByteReadChannel() }, Headers.build {
                append(
                    HttpHeaders.ContentType,
                    if (enzpack) "application/vnd.allavel.pack" else "application/x-modrinth-modpack+zip",
                )
                // Quotes were stripped from the name earlier, so it cannot end the quoted filename
                // early.
                append(HttpHeaders.ContentDisposition, "filename=\"$name\"")
            })
        }
        val statement = HttpStatement(HttpRequestBuilder().apply {
            method = HttpMethod.Post
            setBody(MultiPartFormDataContent(form))
            url(endpoint)
            bearerAuth(token)
            // Tắt giới hạn thời gian riêng cho yêu cầu này: file lớn có thể tải lên lâu.
            timeout { requestTimeoutMillis = Long.MAX_VALUE }
        }, http)
        // The local record is written only after a successful response has been decoded.
        val created = launcherJson.decodeFromString<ShareCreated>(statement.execute().check().bodyAsText())
        remember(LocalShare(created.code, created.url, created.title, created.sizeBytes, System.currentTimeMillis()))
        return created
    }

    /**
     * No token is sent here, and the request may be retried.
     */
    suspend fun info(code: String): ShareInfo =
        launcherJson.decodeFromString(http.getWithRetry("${baseUrl()}/v1/shares/${code.encodeURLPathPart()}").check().bodyAsText())

    /**
     * Tải file về [target] (ghi đè nếu đã có), qua file `.part` và kiểm tra SHA-256. Trả chính
     * [target] khi xong.
     */
    suspend fun download(
        code: String,
        target: Path,
        expectedSha256: String?,
        onBytes: (Long) -> Unit = {},
    ): Path = withContext(Dispatchers.IO) {
        // `toAbsolutePath` gives a bare file name a non-null parent.
        Files.createDirectories(target.toAbsolutePath().parent)
        val partial = target.resolveSibling("${target.name}.part")
        val digest = MessageDigest.getInstance("SHA-256")
        val endpoint = "${baseUrl()}/v1/shares/${code.encodeURLPathPart()}/download"
        val serverHash = HttpStatement(HttpRequestBuilder().apply {
            url(endpoint)
            // Cùng lý do bên trên: tải file lớn, không phải trả lời API.
            timeout { requestTimeoutMillis = Long.MAX_VALUE }
            method = HttpMethod.Get
        }, http).execute { resp ->
            resp.check()
            val body = resp.bodyAsChannel()
            val buffer = ByteArray(65536)
            var bytes = 0L
            // Each chunk is written to the `.part` file and fed to the digest in the same order,
            // so the hash covers exactly the bytes on disk. A read of -1, or 0 on a closed
            // channel, ends the body.
            Files.newOutputStream(partial).use { out ->
                while (true) {
                    val read = body.readAvailable(buffer, 0, buffer.size)
                    if (read < 0) break
                    if (read == 0) {
                        if (body.isClosedForRead) break else continue
                    }
                    out.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    bytes += read
                    // Trần cứng theo số byte thực nhận, không tin Content-Length.
                    if (bytes > MAX_UPLOAD) {
                        throw UserFacingException(
                            UiText.of(ModpacksStrings.tooLargeToShare, MAX_UPLOAD / (1024 * 1024)),
                        )
                    }
                    onBytes(bytes)
                }
            }
            // The header is read inside `execute`, while the response is still open, and becomes
            // the block's result.
            resp.headers["X-Content-SHA256"]
        }
        val local = with(Hashing) { digest.digest().toHex() }
        // Mọi hash được báo (header server, hash mong đợi) đều phải khớp với byte thực nhận.
        val claimed = listOfNotNull(serverHash, expectedSha256).filter { it.isNotBlank() }
        // The comparison ignores case, so upper-case hex from the server still matches the
        // lower-case local value.
        if (claimed.any { !it.equals(local, ignoreCase = true) }) {
            // The `.part` file is removed before throwing, so a mismatched file never reaches
            // `target`.
            Files.deleteIfExists(partial)
            throw UserFacingException(UiText.of(ModpacksStrings.shareHashMismatch, code))
        }
        // This runs only after every claimed hash matched. The `.part` file sits next to `target`,
        // so the move stays in one directory.
        Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING)
        target
    }

    /** Xoá một bản chia sẻ trên server rồi bỏ khỏi danh sách cục bộ. */
    suspend fun delete(token: String, code: String) {
        val endpoint = "${baseUrl()}/v1/shares/${code.encodeURLPathPart()}"
        // 404: bản đã không còn — bỏ khỏi danh sách vẫn đúng thứ người dùng định làm.
        val gone = HttpStatement(HttpRequestBuilder().apply {
            method = HttpMethod.Delete
            url(endpoint)
            bearerAuth(token)
        }, http).execute()
        // A 404 counts as done, and the local entry is still forgotten. Any other failure throws
        // before `forget`.
        if (gone.status.value != 404) gone.check()
        forget(code)
    }

    fun forget(code: String) = update { all -> all.filterNot { it.code == code } }

    /**
     * The newest share goes first, and any older entry with the same code is dropped, so codes
     * stay unique.
     */
    private fun remember(share: LocalShare) = update { all -> listOf(share) + all.filterNot { it.code == share.code } }

    private fun update(transform: (List<LocalShare>) -> List<LocalShare>) {
        store.update { it.copy(shares = transform(it.shares)) }
    }

    /** 404 thành [ShareNotFoundException]; lỗi khác được dựng bằng [com.allavel.launcher.auth.allavel.AllavelApiException]. */
    private suspend fun io.ktor.client.statement.HttpResponse.check(): io.ktor.client.statement.HttpResponse {
        if (status.isSuccess()) return this
        // A 404 becomes the dedicated not-found error before the generic API error.
        if (status.value == 404) throw ShareNotFoundException()
        throw AllavelApiException.from(this)
    }

    companion object {
        /** Kích thước tối đa của một bản chia sẻ (50 MB). */
        const val MAX_UPLOAD = 50L * 1024 * 1024

        /** Tách mã chia sẻ từ chuỗi người dùng dán vào. */
        fun parseCode(input: String): String? =
            ShareCodeLink.MODPACK.parse(input)
    }

    /** Server trả 404: không còn bản chia sẻ này. */
    class ShareNotFoundException : UserFacingException(UiText.of(ModpacksStrings.shareNotFound))
}
