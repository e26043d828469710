/*
 * Downloads a signed plugin catalog, then single plugin manifests, using HttpFetcher and the URLs
 * and limits in PluginTrustPolicy. fetchManifest needs a PluginCatalogItem from a catalog that
 * fetchCatalog already returned, and checks the manifest's size, SHA-256, id, type and versions
 * against that entry. Both methods use download for the network step and decodeUtf8 for text.
 * Every check failure comes back as Result.Failed tagged with a Stage instead of being thrown.
 */
package com.eltedor.silatvpro.plugin

import com.eltedor.silatvpro.provider.HttpFetcher
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.NoSuchAlgorithmException

class PluginCatalogClient(
    private val fetcher: HttpFetcher,
    private val policy: PluginTrustPolicy
) {
    /**
     * CONFIG covers missing keys and disallowed URLs or redirects. INTEGRITY covers size, hash,
     * truncation, empty bodies and catalog mismatches.
     */
    enum class Stage { CONFIG, NETWORK, HTTP, SIGNATURE, PARSE, INTEGRITY, COMPATIBILITY }
    /**
     * Failed extends Result<Nothing>, so a Failed from download can be returned as is from a
     * method returning another Result type.
     */
    sealed class Result<out T> {
        data class Ok<T>(val value: T) : Result<T>()
        data class Failed(val stage: Stage, val reason: String) : Result<Nothing>()
    }
    /**
     * sha256 is the hex digest of the downloaded bytes and sizeBytes is their count, both already
     * matched to the catalog entry.
     */
    data class VerifiedManifest(val manifest: PluginManifest, val sha256: String, val sizeBytes: Int)

    /** 1) Katalog + imzası indirilir, imza DOĞRULANIR; doğrulanamazsa katalog kullanılmaz. */
    fun fetchCatalog(): Result<PluginCatalog> {
        /**
         * At least one configured key must parse as a P-256 public key, otherwise nothing is
         * downloaded.
         */
        if (policy.trustedPublicKeys.none { PluginCrypto.parseP256PublicKey(it) != null }) {
            return Result.Failed(Stage.CONFIG, "Eklenti kataloğu için güvenilir imza anahtarı tanımlı değil; katalog kullanılmadı.")
        }
        /**
         * With catalogUrl as exactPrefix, the final URL must equal it exactly, so any redirect
         * fails at CONFIG.
         */
        val body = when (val r = download(policy.catalogUrl, policy.maxCatalogBytes, policy.catalogUrl)) {
            is Result.Failed -> return r; is Result.Ok -> r.value
        }
        val sigBody = when (val r = download(policy.signatureUrl, MAX_SIGNATURE_FILE_BYTES, policy.signatureUrl)) {
            is Result.Failed -> return r; is Result.Ok -> r.value
        }
        /**
         * Trimming keeps a trailing newline in the signature file from breaking verification.
         */
        val signature = String(sigBody, Charsets.US_ASCII).trim()
        /**
         * The signature is checked over the raw bytes before any decoding or parsing.
         */
        if (!PluginCrypto.verifyEcdsaP256(body, signature, policy.trustedPublicKeys)) {
            return Result.Failed(Stage.SIGNATURE, "Katalog imzası doğrulanamadı; katalog kullanılmadı (değiştirilmiş ya da bozuk olabilir).")
        }
        val text = decodeUtf8(body) ?: return Result.Failed(Stage.PARSE, "Katalog geçerli UTF-8 metin değil.")
        return when (val r = PluginJson.parseCatalog(text, policy.allowedManifestPrefixes)) {
            is PluginParse.Err -> Result.Failed(Stage.PARSE, r.reason)
            is PluginParse.Ok -> Result.Ok(r.value)
        }
    }

    /** 2) Eklenti belgesi indirilir, SHA-256+BOYUT eşleşmesi aranır, şemadan okunur ve katalog kaydıyla ÇAPRAZ DOĞRULANIR (kimlik/tür/sürüm/uyumluluk). */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun fetchManifest(item: PluginCatalogItem, appVersionCode: Int): Result<VerifiedManifest> {
        if (!PluginCompat.catalogItemSupported(item)) {
            return Result.Failed(Stage.COMPATIBILITY, "Bu eklenti türü (${item.typeWire}) bu uygulama sürümünde yok; kurulmadı.")
        }
        if (!PluginJson.isAllowedUrl(item.manifestUrl, policy.allowedManifestPrefixes)) {
            return Result.Failed(Stage.CONFIG, "Eklenti belgesinin adresi izinli kaynakların dışında; indirilmedi.")
        }
        // A redirect is accepted only if the final URL passes the same prefix check as the
        // manifest URL.
        val body = when (val r = download(item.manifestUrl, PluginJson.MAX_MANIFEST_BYTES, exactPrefix = null, prefixes = policy.allowedManifestPrefixes)) {
            is Result.Failed -> return r; is Result.Ok -> r.value
        }
        // Size is compared before hashing, so a 4000-byte body against a catalog size of 4096
        // fails without computing a digest.
        if (body.size != item.sizeBytes) {
            return Result.Failed(Stage.INTEGRITY, "Eklenti belgesinin boyutu katalogdakiyle aynı değil (${body.size} ≠ ${item.sizeBytes}); kurulmadı.")
        }
        val actualSha = PluginCrypto.sha256Hex(body)
        if (!PluginCrypto.sha256Equals(actualSha, item.sha256)) {
            return Result.Failed(Stage.INTEGRITY, "Eklenti belgesinin SHA-256 özeti katalogdakiyle eşleşmiyor; kurulmadı.")
        }
        val text = decodeUtf8(body) ?: return Result.Failed(Stage.PARSE, "Eklenti belgesi geçerli UTF-8 metin değil.")
        val manifest = when (val r = PluginJson.parseManifest(text)) {
            is PluginParse.Err -> return Result.Failed(Stage.PARSE, r.reason)
            is PluginParse.Ok -> r.value
        }
        // Katalog kaydıyla çapraz doğrulama (kimlik/tür/sürüm katalogdakiyle aynı olmalı).
        if (manifest.id != item.id || manifest.type.wire != item.typeWire
            || manifest.versionCode != item.versionCode || manifest.version != item.version
        ) {
            return Result.Failed(Stage.INTEGRITY, "Eklenti belgesi katalog kaydıyla uyuşmuyor (kimlik/tür/sürüm); kurulmadı.")
        }
        // The identity checks run first, so compatibility is judged only on a manifest already
        // tied to its catalog entry.
        when (val verdict = PluginCompat.check(manifest, appVersionCode)) {
            is PluginCompat.Verdict.Compatible -> { /* uygun */ }
            is PluginCompat.Verdict.Incompatible -> return Result.Failed(Stage.COMPATIBILITY, verdict.reason)
        }
        return Result.Ok(VerifiedManifest(manifest, actualSha, body.size))
    }

    /**
     * If exactPrefix is set, the final URL must equal it. Otherwise the final URL is checked
     * against prefixes. The redirect check runs before the status check.
     */
    private fun download(url: String, maxBytes: Int, exactPrefix: String? = null, prefixes: List<String> = emptyList()): Result<ByteArray> {
        // Any exception from the fetcher becomes a NETWORK failure that names only the exception
        // class.
        val resp = try {
            fetcher.get(url, emptyMap(), maxBytes)
        } catch (e: IOException) {
            return Result.Failed(Stage.NETWORK, "Bağlantı kurulamadı (${e.javaClass.simpleName}). İnternet bağlantınızı kontrol edin.")
        } catch (e: Exception) {
            return Result.Failed(Stage.NETWORK, "Beklenmeyen ağ hatası (${e.javaClass.simpleName}).")
        }
        val redirectAllowed = if (exactPrefix != null) resp.finalUrl == exactPrefix
            else PluginJson.isAllowedUrl(resp.finalUrl, prefixes)
        if (!redirectAllowed) {
            return Result.Failed(Stage.CONFIG, "Sunucu izinli olmayan bir adrese yönlendirdi; indirme kullanılmadı.")
        }
        if (resp.code != 200) return Result.Failed(Stage.HTTP, "Sunucu HTTP ${resp.code} döndürdü.")
        // A body the fetcher flags as truncated is rejected instead of being returned in part.
        if (resp.truncated) return Result.Failed(Stage.INTEGRITY, "Dosya izin verilen boyuttan büyük; kullanılmadı.")
        if (resp.body.isEmpty()) return Result.Failed(Stage.INTEGRITY, "Dosya boş.")
        return Result.Ok(resp.body)
    }

    /**
     * REPORT makes bad input throw, and the catch turns that into null. One leading U+FEFF byte
     * order mark is then removed.
     */
    private fun decodeUtf8(bytes: ByteArray): String? = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString().removePrefix("\uFEFF")
    } catch (e: Exception) { null }

    /**
     * Used as maxBytes for the signature download.
     */
    private companion object {
        /** İmza dosyası küçük bir ASCII belgedir; üst sınır.*/
        const val MAX_SIGNATURE_FILE_BYTES = 1024
    }
}
