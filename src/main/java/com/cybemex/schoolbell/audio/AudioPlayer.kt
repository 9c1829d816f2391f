package com.cybemex.schoolbell.audio

import android.content.Context
import android.media.MediaPlayer
import android.os.Vibrator

/**
 * Плеер аудио-контента в виде mp3-файлов с увязанной вибрацией.
 *
 * @param mContext - контекст вызова подтановкой файлов из ресурсов
 *
 * @property isPlaying
 * @property prepare
 * @property play
 */
class AudioPlayer(private val mContext: Context) {
    private var mLastResourceId = 0
    private var mMediaPlayer: MediaPlayer? = null
    private val mVibrator: Vibrator = mContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    private val mVibrationsPattern = longArrayOf(0, 200, 100)
    private var mVibrations: Boolean = true

    /** Слушатель завершения воспроизведения аудиофайла */
    private var mListener: (() -> Unit)? = null
    /**
     * The vibration repeats until cancelled, so it must be stopped when the audio ends.
     */
    private val onCompletionListener = object : MediaPlayer.OnCompletionListener {
        override fun onCompletion(player: MediaPlayer) {
            mVibrator.cancel()
            mListener?.invoke()
        }
    }

    fun isPlaying() = mMediaPlayer?.isPlaying ?: false

    /**
     * Включить/выключить вибрацию для аудио
     */
    fun setVibrations(vibrationsEnabled: Boolean) {
        mVibrations = vibrationsEnabled
        if (!mVibrations) {
            mVibrator.cancel()
        }
    }

    /**
     * Установить слушатель завершения аудио
     */
    fun setListener(onPlaybackCompleted: (() -> Unit)?) {
        mListener = onPlaybackCompleted
    }

    /**
     * Подгрузит файл с указанным идентификатором из ресурсов в плеер.
     */
    fun prepare(resourceFileId: Int) {
        // Free the previous player before replacing it, so only one native player is held.
        mMediaPlayer?.release()

        mLastResourceId = resourceFileId
        // The player from create() is already prepared, so play() can start it directly.
        mMediaPlayer = MediaPlayer.create(mContext, mLastResourceId)

    }

    /**
     * Старт воспроизведения.
     * Установить слушатель окончания проигрывания аудио.
     */
    fun play() {
        // prepare() must have been called first, otherwise this throws.
        mMediaPlayer!!.start()

        mMediaPlayer!!.setOnCompletionListener(onCompletionListener)

        if (mVibrations) {
            // Wait 0 ms, vibrate 200 ms, pause 100 ms. Repeat index 0 loops from the start until
            // cancel().
            mVibrator.vibrate(mVibrationsPattern, 0)
        }
    }

    /**
     * Принудительно прервать воспроизведение
     */
    fun stop() {
        if (mMediaPlayer?.isPlaying == true) {
            mMediaPlayer!!.stop()
            mMediaPlayer!!.release()
            // A stopped player cannot start again without preparing, so it is rebuilt from the
            // last resource. The completion listener is attached again in play().
            mMediaPlayer = MediaPlayer.create(mContext, mLastResourceId)
            mVibrator.cancel()
        }
    }

    fun release() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer!!.isPlaying) {
                mMediaPlayer!!.stop()
                mVibrator.cancel()
            }
            mMediaPlayer!!.release()
        }
    }
}
