/*
 * Pins the artifacts for on-device speech synthesis, each with an expected size and SHA-256: one
 * AAR holding a native library per ABI, a shared set of espeak-ng data files, and the files for
 * each voice model. Callers pass the device's ABIs in preference order to lib, which returns the
 * library for the first one that LIBS covers. They look up a voice by id with model, and use
 * Model.size and mb to report download sizes. The object only holds constants and lookups; nothing
 * here downloads or checks a file.
 */
package com.privarix.app.lightning

import java.util.Locale

/**
 * Catalogue LÉGER et pinné du pack voix sherpa-onnx.
 * On ne prend QUE libsherpa-onnx-jni.so (dans l'AAR static-link).
 */
object LtSherpaCatalog {

    /**
     * Interpolated into AAR_URL at compile time; the AAR hash, AAR size and LIBS values are pinned
     * separately and do not follow a change here.
     */
    const val VERSION = "1.13.8"

    const val AAR_URL =
        "https://github.com/k2-fsa/sherpa-onnx/releases/download/v$VERSION/sherpa-onnx-static-link-onnxruntime-$VERSION.aar"
    /**
     * Digest of the whole archive, distinct from the per-entry digests in LIBS, which describe the
     * extracted .so files.
     */
    const val AAR_SHA256 = "b22c3fc1b6a45666d28892bb2f7694beeb77a8362d7ebd77c1a5431ec9435471"
    /**
     * Byte length of the whole archive; mb turns it into "36.9" (38691998 / 1048576 ≈ 36.90).
     */
    const val AAR_SIZE = 38691998L

    /** La .so de chaque ABI se trouve dans l'AAR (jni/<abi>/). */
    data class Lib(val abi: String, val entry: String, val size: Long, val sha256: String)
    /**
     * Each entry is a path inside the AAR zip, and size and sha256 describe that extracted entry;
     * a device whose ABIs match none of these three makes lib return null.
     */
    val LIBS = listOf(
        Lib("arm64-v8a", "jni/arm64-v8a/libsherpa-onnx-jni.so", 24169352, "b4a53d915c19cb6d09b1cdc9a8084be54419b647aab9097ffdfb46f30c3c4dd8"),
        Lib("armeabi-v7a", "jni/armeabi-v7a/libsherpa-onnx-jni.so", 16437284, "2c0350f9c23dda60318c0d195fcc02d505f05cdbfba89492a4468d2c4276be28"),
        Lib("x86_64", "jni/x86_64/libsherpa-onnx-jni.so", 27359872, "968e24f61d1e4dae0d5e7860aded42fee45b0f804e1c5a42dfa49186864cefc4"),
    )

    /** Fichier distant avec son SHA-256. */
    data class RemoteFile(val url: String, val path: String, val size: Long, val sha256: String) {
        /**
         * Same fields as the data-class default, but printed under the short prefix F instead of
         * RemoteFile.
         */
        override fun toString() = "F(url=$url, path=$path, size=$size, sha256=$sha256)"
    }

    /** espeak-ng-data partagé par les voix. */
    val ESPEAK_DATA = listOf(
        RemoteFile("https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/espeak-ng-data/phontab", "espeak-ng-data/phontab", 55796, "886f3fa402cb0ba73d483aa8ad000af47a6b7cc06293c75a97913fba68a530f6"),
        RemoteFile("https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/espeak-ng-data/phonindex", "espeak-ng-data/phonindex", 39074, "3ca7b8fa3b42624e4b0f152707e7a39245fce569aa99ea47c055d9e622fcf0c4"),
        RemoteFile("https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/espeak-ng-data/phondata", "espeak-ng-data/phondata", 550424, "4e0288957874029a8c3c9f41a8f517ad4bf18127046decbdd4b9d1d6807ce3a3"),
        RemoteFile("https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/espeak-ng-data/phondata-manifest", "espeak-ng-data/phondata-manifest", 21821, "7b387af0702c7cf0b61f0bead68feded0bd8e1620729b0b252e76acbc30d3813"),
        RemoteFile("https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/espeak-ng-data/intonations", "espeak-ng-data/intonations", 2040, "3f8af65fd3eda9759a10f021d61361c120871f463515229c925995c7f90918cc"),
        RemoteFile("https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/espeak-ng-data/ar_dict", "espeak-ng-data/ar_dict", 478165, "72316426e797777fe4df9420935a3b6a79b37d7e3f3948537ba71cd7b21b2541"),
        RemoteFile("https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/espeak-ng-data/en_dict", "espeak-ng-data/en_dict", 166944, "71bd330ba8a2e3e8076e631508208ef49449d6147c17b7bd2b4b1e1468292e35"),
        RemoteFile("https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/espeak-ng-data/lang/sem/ar", "espeak-ng-data/lang/sem/ar", 50, "43f418f8140e5a7bd7096963da20ccba9247f6be1fcdb08cb53dd7967dd72eee"),
        RemoteFile("https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/espeak-ng-data/lang/gmw/en", "espeak-ng-data/lang/gmw/en", 140, "4605d5330801de3641c6e366d15f129ea1f5ffbce8722642aba01ace07ab9c83"),
        RemoteFile("https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/espeak-ng-data/lang/gmw/en-US", "espeak-ng-data/lang/gmw/en-US", 257, "41534c2a22df5dd4f1052ff9e1a33a3ea7bff5a26b5c02bdad5ba8ddb7524704"),
    )

    /**
     * id is the key matched by model(), and onnx names which entry of files is the network, the
     * other entry being its tokens.txt.
     */
    data class Model(
        val id: String,
        val lang: String,
        val name: String,
        val onnx: String, // nom du .onnx
        val files: List<RemoteFile>,
    ) {
        // Recomputed on every read and covers only this voice's own files, not the shared
        // ESPEAK_DATA; for ar_kareem it is 63201421 + 954 = 63202375 bytes.
        val size: Long get() = files.sumOf { it.size }
    }

    /**
     * Each voice points at its own source repository for both its .onnx and its tokens.txt.
     */
    val MODELS = listOf(
        Model(
            id = "ar_kareem", lang = "ar", name = "Kareem (ar_JO, Piper medium)",
            onnx = "ar_JO-kareem-medium.onnx",
            files = listOf(
                RemoteFile("https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/ar_JO-kareem-medium.onnx", "ar_JO-kareem-medium.onnx", 63201421, "f942091e1fdb7221b289256cc2238295b5472d326029532f79bb84836380fe53"),
                RemoteFile("https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/tokens.txt", "tokens.txt", 954, "620e1aecf1a68fea3ba5850d137b0138fa2037c9b372dad13b95a2a215d0849a"),
            ),
        ),
        Model(
            id = "en_lessac", lang = "en", name = "Lessac (en_US, Piper medium)",
            onnx = "en_US-lessac-medium.onnx",
            files = listOf(
                RemoteFile("https://huggingface.co/csukuangfj/vits-piper-en_US-lessac-medium/resolve/main/en_US-lessac-medium.onnx", "en_US-lessac-medium.onnx", 63201425, "ea793a648ce0370665f99fbf891eae3b3a973565c72b08534bb5b2c04e8f2332"),
                RemoteFile("https://huggingface.co/csukuangfj/vits-piper-en_US-lessac-medium/resolve/main/tokens.txt", "tokens.txt", 921, "87c8ef66eae5473ed0cc0366b3964c736ca6c5f676c979522ea31234e47430b9"),
            ),
        ),
    )

    /**
     * Returns null for a null id or an unknown one; with duplicate ids the earlier entry in MODELS
     * wins.
     */
    fun model(id: String?) = MODELS.firstOrNull { it.id == id }

    /** Lib pour la 1re ABI disponible parmi celles de l'appareil. */
    fun lib(abis: List<String>) = abis.firstNotNullOfOrNull { a -> LIBS.firstOrNull { it.abi == a } }
    /**
     * Divides by 1024², so the unit is binary megabytes, and Locale.US keeps the decimal point a
     * dot on every device locale; for example, 63202375 bytes gives "60.3".
     */
    fun mb(bytes: Long) = String.format(Locale.US, "%.1f", bytes / (1024.0 * 1024.0))
}
