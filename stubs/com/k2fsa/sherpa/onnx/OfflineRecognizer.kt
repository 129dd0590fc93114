// Stand-in (not the real library) for sherpa-onnx's offline recognizer API (com.k2fsa.sherpa.onnx; Kotlin, as the
// caller uses named arguments): only the members this project calls. No speech model runs on this JVM.
// - OfflineRecognizer(config) throws when the encoder, decoder, joiner or tokens file does not exist.
// - Audio to text: each sample is read back as a 16-bit value (round(sample * 32768)). After the first sample of
//   value 0x5354 (the marker), each following sample 1..32767 is one character code, up to the first sample that
//   is not; that string is the result. Audio without the marker (speech, silence) gives "".
package com.k2fsa.sherpa.onnx

import java.io.File

data class FeatureConfig(val sampleRate: Int, val featureDim: Int)

data class OfflineTransducerModelConfig(val encoder: String, val decoder: String, val joiner: String)

data class OfflineModelConfig(
  val transducer: OfflineTransducerModelConfig,
  val numThreads: Int,
  val debug: Boolean,
  val tokens: String,
  val modelType: String,
)

data class OfflineRecognizerConfig(val featConfig: FeatureConfig, val modelConfig: OfflineModelConfig)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
  internal var samples = FloatArray(0)
  internal var text = ""

  fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
    this.samples += samples
  }

  fun release() {}
}

class OfflineRecognizer(config: OfflineRecognizerConfig) {
  init {
    val m = config.modelConfig
    for (path in listOf(m.transducer.encoder, m.transducer.decoder, m.transducer.joiner, m.tokens)) {
      require(File(path).isFile) { "Model file not found: $path" }
    }
  }

  fun createStream() = OfflineStream()

  fun decode(stream: OfflineStream) {
    val values = stream.samples.map { Math.round(it * 32768f) }
    val start = values.indexOf(0x5354)
    stream.text = if (start < 0) "" else
      values.drop(start + 1).takeWhile { it in 1..32767 }.joinToString("") { it.toChar().toString() }
  }

  fun getResult(stream: OfflineStream) = OfflineRecognizerResult(stream.text)

  fun release() {}
}
