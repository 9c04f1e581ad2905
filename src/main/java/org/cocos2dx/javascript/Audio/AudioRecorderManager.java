/*
 * Records microphone audio as 16-bit mono PCM at 6000 Hz into a WAV file, and can play it back,
 * delete it or hand it to the activity for upload. startRecord opens the AudioRecord and starts a
 * writer thread. That thread streams samples to disk behind a 44-byte placeholder and updates a
 * running RMS level. stopRecord clears the shared isRecording flag, stops the recorder and joins
 * that thread, which writes the real header on its way out. playRecord and startUploadRecord both
 * use the single file held in audioFile and report it missing once it is null or gone.
 */
package org.cocos2dx.javascript.Audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;

/**
 * 音频录音和播放管理类。
 * 支持录音 -> 存储为 WAV -> 播放 -> 上传。
 */
public class AudioRecorderManager {
    private static final String TAG = "AudioRecorderManager";
    private static AudioRecorderManager instance;
    private AppActivity activity;
    private Context context;

    private MediaPlayer mediaPlayer;
    private AudioRecord audioRecord;
    /**
     * Shared between the caller's thread and the writer thread: the writer loop runs only while
     * this is true, so it must be set before that thread starts and cleared before stop and join.
     */
    private volatile boolean isRecording = false;
    private Thread recordingThread;
    private File audioFile;

    private static final int SAMPLE_RATE = 6000; // 采样率：6000Hz
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO; // 单声道
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT; // 16位 PCM 编码

    /**
     * RMS amplitude of the most recent buffer, written by the writer thread and read by
     * getCurrentVolumePercent; nothing resets it, so it keeps its last value after recording ends.
     */
    private volatile int currentVolume = 0; //存储当前音量

    private AudioRecorderManager(AppActivity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    /**
     * 获取单例实例
     * @param activity 当前 Activity 上下文
     * @return 单例对象
     */
    public static AudioRecorderManager getInstance(AppActivity activity) {
        // Only the first activity passed in is kept; later calls return the same object and ignore
        // their argument.
        if (instance == null) {
            instance = new AudioRecorderManager(activity);
        }
        return instance;
    }


    /**
     * 停止并释放 MediaPlayer 资源。
     */
    private void stopAndReleasePlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "stopAndReleasePlayer 异常: ", e);
        }
    }

    /**
     * 停止并释放 AudioRecord 资源。
     */
    private void stopAndReleaseRecorder() {
        try {
            if (audioRecord != null) {
                // The flag is cleared before stop so that, when stop lets a blocked read return,
                // the writer loop exits; join then waits for the header to be written before the
                // recorder is released.
                isRecording = false;
                audioRecord.stop();
                recordingThread.join();
                audioRecord.release();
                audioRecord = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "stopAndReleaseRecorder 异常: ", e);
        }
    }

    /**
     * 将录音数据写入 PCM 并转换为 WAV 文件。
     * @param audioRecord 正在录音的 AudioRecord
     * @param bufferSize 缓冲区大小
     * @param outputFile 输出 WAV 文件
     */
    private void writePcmToWav(AudioRecord audioRecord, int bufferSize, File outputFile) {
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            // 预留空间写 WAV 头
            byte[] wavHeaderPlaceholder = new byte[44];
            // The data length is only known when the loop ends, so these zero bytes hold the
            // header's place until writeWavHeader overwrites them.
            bos.write(wavHeaderPlaceholder);

            byte[] buffer = new byte[bufferSize];
            int totalAudioLength = 0;
            while (isRecording && !Thread.interrupted()) {
                // read blocks until a buffer is filled or the recorder stops; a zero or negative
                // result is skipped rather than written.
                int readSize = audioRecord.read(buffer, 0, buffer.length);
                if (readSize > 0) {
                    bos.write(buffer, 0, readSize);
                    totalAudioLength += readSize;
                    // --- 计算音量（RMS） ---
                    long sumSquares = 0;
                    for (int i = 0; i < readSize; i += 2) {
                        // Samples are little-endian: the low byte is masked to 0..255 and the high
                        // byte keeps its sign when shifted, so the bytes 0x00, 0x80 give -32768.
                        int amplitude = (buffer[i] & 0xff) | (buffer[i + 1] << 8);
                        // The largest square is 32768 × 32768 = 2^30, which still fits an int
                        // before it is added to the long sum.
                        sumSquares += amplitude * amplitude;
                    }
                    // Example: two samples of 100 and -100 give (10000 + 10000) / 2 = 10000, so
                    // the level is 100.
                    currentVolume = (int) Math.sqrt(sumSquares / (readSize / 2.0));
                }
            }
            // Flushing first puts every buffered byte on disk before the header is rewritten.
            // Otherwise bytes still in the buffer, possibly the 44 placeholder bytes themselves,
            // would be written after the header when the stream closes and overwrite it.
            bos.flush();
            writeWavHeader(outputFile, totalAudioLength);
        } catch (Exception e) {
            Log.e(TAG, "录音写入失败: ", e);
        }
    }

    /**
     * 写 WAV 文件头信息。
     * @param wavFile 输出文件
     * @param totalAudioLength 总 PCM 数据长度
     */
    private void writeWavHeader(File wavFile, int totalAudioLength) {
        try (RandomAccessFile raf = new RandomAccessFile(wavFile, "rw")) {
            // 36 is the 44-byte header minus the 8 bytes of "RIFF" and this size field, so a
            // one-second clip of 12000 data bytes gives 12036.
            int totalDataLen = totalAudioLength + 36; // RIFF 块大小
            raf.seek(0);

            raf.writeBytes("RIFF");                            // ChunkID
            // RandomAccessFile writes big-endian, while WAV fields are little-endian, hence every
            // reverseBytes.
            raf.writeInt(Integer.reverseBytes(totalDataLen));  // ChunkSize
            raf.writeBytes("WAVE");                            // Format
            raf.writeBytes("fmt ");                            // Subchunk1ID
            raf.writeInt(Integer.reverseBytes(16));            // Subchunk1Size
            raf.writeShort(Short.reverseBytes((short) 1));     // AudioFormat（PCM）
            raf.writeShort(Short.reverseBytes((short) 1));     // NumChannels
            raf.writeInt(Integer.reverseBytes(SAMPLE_RATE));   // SampleRate
            // Mono 16-bit audio takes 2 bytes per sample: 6000 × 2 = 12000 bytes per second, which
            // matches the BlockAlign of 2 below.
            raf.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2)); // ByteRate
            raf.writeShort(Short.reverseBytes((short) 2));     // BlockAlign
            raf.writeShort(Short.reverseBytes((short) 16));    // BitsPerSample

            raf.writeBytes("data");                            // Subchunk2ID
            raf.writeInt(Integer.reverseBytes(totalAudioLength)); // Subchunk2Size
        } catch (Exception e) {
            Log.e(TAG, "写入 WAV 头失败: ", e);
        }
    }



    /**
     * Playback and any recording are stopped first, so neither the player nor the writer thread
     * still has the file open when it is removed. Clearing audioFile makes play and upload report
     * it missing.
     */
    public void deleteRecord() {
        stopAndReleasePlayer();
        stopAndReleaseRecorder();
        if (audioFile != null && audioFile.exists()) {
            audioFile.delete();
            Log.d(TAG, "已删除录音文件");
        }
        audioFile = null;
    }

    public File getAudioFile() {
        return audioFile;
    }

    /**
     * 获取当前录音音量（百分比 0~100）
     */
    public int getCurrentVolumePercent() {
        // 音量转换为 dB
        double db = 20.0 * Math.log10(currentVolume < 1 ? 1 : currentVolume);
        // 将 dB 映射到 0~100
        // 以 90dB 为基准
        int percent = (int) ((db / 90.0) * 100);
        // 防止超过 100 或小于 0
        if (percent < 0) percent = 0;
        // A full-scale level of 32767 gives about 90.3 dB, which is just over 100 percent before
        // this clamp; a level of 100 gives 40 dB, which is 44 percent.
        if (percent > 100) percent = 100;
        return percent;
    }

    public void playRecord() {
        try {
            // Any earlier player is released first, so repeated calls restart playback with a
            // single player.
            stopAndReleasePlayer();
            if (audioFile == null || !audioFile.exists()) {
                Log.w(TAG, "播放失败：录音文件不存在");
                return;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(audioFile.getAbsolutePath());
            // prepare blocks the calling thread until the file is ready to play.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "playRecord 出错: ", e);
        }
    }

    public void startRecord() {
        try {
            // Any previous recorder is released first, once its writer thread has seen isRecording
            // false and finished the file.
            stopAndReleaseRecorder();

            // The name is fixed, so each recording truncates and replaces the previous clip in the
            // app's external voiceprint directory.
            File dir = context.getExternalFilesDir("voiceprint");
            if (!dir.exists()) dir.mkdirs();
            audioFile = new File(dir, "record_temp.wav");

            // The platform minimum buffer for this format is also the chunk size the writer thread
            // reads per loop.
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);

            audioRecord.startRecording();
            // Set after startRecording but before the thread starts; if the thread saw it false,
            // the loop would end at once and leave a header with zero data.
            isRecording = true;

            recordingThread = new Thread(() -> writePcmToWav(audioRecord, bufferSize, audioFile));
            recordingThread.start();
            Log.d(TAG, "开始录音: " + audioFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "startRecord 出错: ", e);
            // The clip on disk is an older one, so play and upload report it missing.
            audioFile = null;
        }
    }

    public void startUploadRecord(JSONObject params) {
        // When the file exists, the activity performs the upload with params. Otherwise a
        // {success: false, error} object goes back at once through callTS as AudioUploadResult.
        if(audioFile != null && audioFile.exists()) {
            Log.d(TAG, "开始上传声纹");
            activity.startUploadRecord(params);
        }else{
            Log.w(TAG, "上传失败：录音文件不存在");
            JSONObject errMsg = new JSONObject();
            try {
                errMsg.put("success", false);
                errMsg.put("error", "file not find");
            }catch (Exception e){
                e.printStackTrace();
            }
            activity.callTS("AudioUploadResult", errMsg);
        }
    }


    public void stopPlay() {
        stopAndReleasePlayer();
    }

    /**
     * Clearing isRecording lets the writer loop end and write the header. The thread is joined,
     * so the clip is complete when this returns.
     */
    public void stopRecord() {
        try {
            if (audioRecord != null) {
                isRecording = false;
                audioRecord.stop();
                // After join the header is on disk; audioFile is kept, so the clip can be played
                // or uploaded.
                recordingThread.join();
                audioRecord.release();
                audioRecord = null;
                Log.d(TAG, "录音结束: " + audioFile.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e(TAG, "stopRecord 出错: ", e);
        }
    }


}
