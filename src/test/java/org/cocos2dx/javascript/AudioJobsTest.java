/*
 * Drives the recording, playback and upload bridge methods against Robolectric's shadow
 * microphone, media player and a local HTTP server, and checks the WAV file and the script
 * callbacks that result. microphone installs a source that hands out given PCM bytes once, tone
 * builds those bytes, and record runs a whole start–drain–stop cycle and waits for the finished
 * file. Each test calls Scripts.start first, so the manager singletons and the captured script log
 * begin empty. Recording and uploading run on the app's own threads, so the checks poll with
 * Scripts.eventually.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {
    /** The microphone hands out pcm once, then nothing, a few ms a read, as a quiet room. */
    private static ByteArrayInputStream microphone(byte[] pcm) {
        // Installed as the shadow source for every AudioRecord read, so it has to be set before
        // startRecord for the recorder to see this pcm.
        ByteArrayInputStream in = new ByteArrayInputStream(pcm);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int read = in.read(data, offset, size);
                // After the bytes run out, reads return 0 instead of -1 and sleep 5 ms, so the
                // recorder keeps running as if in a silent room without spinning.
                if (read > 0) return read;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
        });
        return in;
    }

    /** 16-bit little-endian samples of one amplitude. */
    private static byte[] tone(int amplitude, int samples) {
        // Two bytes per sample, so tone(1234, 3000) is 6000 bytes of the value 1234 repeated.
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) pcm.putShort((short) amplitude);
        return pcm.array();
    }

    private static File clip(AppActivity app) {
        // The path the recorder writes its clip to; later recordings reuse it, so each one
        // replaces the last.
        return new File(app.getExternalFilesDir("voiceprint"), "record_temp.wav");
    }

    /** Records pcm through the scripts' calls and waits for the header to be written. */
    private static byte[] record(AppActivity app, byte[] pcm) throws Exception {
        ByteArrayInputStream microphone = microphone(pcm);
        AppActivity.startRecord();
        // available() reaching 0 means the recorder has read all of pcm, so stopping now loses
        // none of it.
        assertTrue(Scripts.eventually(() -> microphone.available() == 0));
        AppActivity.stopRecord();
        File file = clip(app);
        // The clip is finished once it is 44 header bytes plus the PCM and the data size at offset
        // 40 has been filled in, which happens only after stop.
        assertTrue(Scripts.eventually(() -> file.length() == 44 + pcm.length
                && ByteBuffer.wrap(Scripts.read(file)).order(ByteOrder.LITTLE_ENDIAN).getInt(40) == pcm.length));
        return Scripts.read(file);
    }

    @Test
    public void recordsAWavClipThatTheNextRecordingReplaces() throws Exception {
        AppActivity app = Scripts.start();
        record(app, tone(1234, 3000));
        // This second recording is started but never stopped, so the record call below has to
        // start over it.
        ByteArrayInputStream interrupted = microphone(tone(99, 2000));
        AppActivity.startRecord();
        assertTrue(Scripts.eventually(() -> interrupted.available() == 0));
        // 500 samples are 1000 bytes, so the finished clip should be 1044 bytes with a RIFF size
        // of 1036.
        byte[] pcm = tone(-300, 500);
        byte[] wav = record(app, pcm);

        ByteBuffer header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size counts everything after its own 8-byte prefix: 36 header bytes plus the
        // data.
        assertEquals(pcm.length + 36, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));      // PCM
        assertEquals(1, header.getShort(22));      // mono
        // Sample rate 6000 Hz; the byte rate below is 6000 × 1 channel × 2 bytes = 12000 and the
        // block align is 2.
        assertEquals(6000, header.getInt(24));
        assertEquals(12000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(pcm.length, header.getInt(40));
        // Only the last clip's samples remain; neither the 1234 nor the 99 tone survives.
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void volumeMeterFollowsTheLastBuffer() throws Exception {
        Scripts.start();
        // Each amplitude is paired with the percent the meter is expected to show; the loudest
        // negative 16-bit value, -32768, is expected at 100.
        int[] amplitudes = {1000, 0, -32768};
        int[] percents = {66, 0, 100};
        for (int i = 0; i < amplitudes.length; i++) {
            microphone(tone(amplitudes[i], 600));
            AppActivity.startRecord();
            int expected = percents[i];
            assertTrue("amplitude " + amplitudes[i],
                    Scripts.eventually(() -> AppActivity.getCurrentVolumePercent() == expected));
            // Stopping between rounds lets the next startRecord read only the next tone.
            AppActivity.stopRecord();
        }
    }

    @Test
    public void playsTheClipAndStops() throws Exception {
        AppActivity app = Scripts.start();
        record(app, tone(500, 6000));
        DataSource source = DataSource.toDataSource(clip(app).getAbsolutePath());
        // Registers the clip's path with the shadow player as 1000 ms long and ready without
        // delay, so the player can take it as its data source.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Captures the shadow of each player the app creates, so the test can inspect it.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);

        AppActivity.playRecord();
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        assertEquals(source, player[0].getDataSource());
        AppActivity.stopPlay();
        // END is the state a MediaPlayer enters after release(), so stopPlay releases the player
        // rather than just pausing it.
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
    }

    @Test
    public void deletedClipIsNeitherPlayedNorUploaded() throws Exception {
        AppActivity app = Scripts.start();
        record(app, tone(500, 600));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);

        AppActivity.deleteRecord();
        assertFalse(clip(app).exists());
        AppActivity.playRecord();
        // No player was created at all, so playRecord checks that the file exists before building
        // one.
        assertNull(player[0]);
        AppActivity.startUploadRecord("{\"url\":\"http://127.0.0.1:9/\"}");
        // This is checked without polling, so the missing-file result is queued before
        // startUploadRecord returns and no connection to the port 9 URL is attempted.
        assertTrue(Scripts.calls().contains("AudioUploadResult({\"success\":false,\"error\":\"file not find\"})"));
    }

    /** A recorder that cannot start, as when the user has not allowed the microphone. */
    @Implements(AudioRecord.class)
    public static class DeniedMicrophone {
        @Implementation
        protected static int getMinBufferSize(int sampleRate, int channelConfig, int audioFormat) {
            return 1200;
        }

        @Implementation
        protected void startRecording() {
            throw new IllegalStateException("startRecording() called on an uninitialized AudioRecord.");
        }
    }

    @Test
    @Config(shadows = DeniedMicrophone.class)
    public void aRecordingThatCannotStartLeavesNoClipToUpload() throws Exception {
        AppActivity app = Scripts.start();
        // A leftover clip is written first, so the upload's failure shows that the failed start
        // removed it.
        Files.write(clip(app).toPath(), tone(500, 600)); // the clip of an earlier run
        AppActivity.startRecord();
        AppActivity.startUploadRecord("{\"url\":\"http://127.0.0.1:9/\"}");
        assertTrue(Scripts.calls().contains("AudioUploadResult({\"success\":false,\"error\":\"file not find\"})"));
    }

    @Test
    public void uploadsTheClipAndReportsTheServersAnswerOrItsFailure() throws Exception {
        AppActivity app = Scripts.start();
        byte[] wav = record(app, tone(700, 900));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Port 0 lets the system pick a free port, which is read back below to build the url
        // param.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.write(exchange.getRequestBody().readAllBytes());
            byte[] reply = "{\"stored\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        String params = "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/\",\"userId\":\"42\"}";
        try {
            AppActivity.startUploadRecord(params);
            assertTrue(Scripts.eventually(() -> Scripts.calls().contains(
                    "AudioUploadResult({\"success\":true,\"data\":\"{\\\"stored\\\":1}\"})")));
        } finally {
            server.stop(0);
        }
        // ISO-8859-1 maps each byte to exactly one char, so the binary WAV bytes can be compared
        // as text.
        String body = new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("name=\"userId\"\r\n\r\n42\r\n"));
        assertTrue(body.contains("name=\"file\"; filename=\"record_temp.wav\"\r\nContent-Type: audio/wav\r\n\r\n"
                + new String(wav, StandardCharsets.ISO_8859_1) + "\r\n"));
        // The url param picks the target only and is never sent as a form field.
        assertFalse(body.contains("name=\"url\""));

        // The server is stopped by now, so this upload fails to connect and the exception's
        // message, which mentions the refused connection, comes back as the error.
        AppActivity.startUploadRecord(params);
        assertTrue(Scripts.eventually(() -> Scripts.calls().stream().anyMatch(
                call -> call.startsWith("AudioUploadResult({\"success\":false,\"error\":\"") && call.contains("refused"))));
    }
}
