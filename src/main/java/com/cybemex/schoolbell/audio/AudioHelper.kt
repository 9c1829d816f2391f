package com.cybemex.schoolbell.audio

import android.app.Activity
import android.content.Context
import android.media.AudioManager

/**
 * Манипулятор для удобного мониторинга и настройки параметров аудио из активити.
 *
 * @param mActivity - активити для настройки аудиопотока
 * @param mStreamType - тип воспроизводимого потока
 * @param volumeStepCount - количество шагов регулировки громкости между 0 и макс.значением
 *
 * @property getMaxVolumeLevel
 * @property getVolumeLevel
 * @property setVolumeLevel
 * @property controlStream
 * @property volumeUp
 * @property volumeDown
 * @property mute
 */
class AudioHelper(
        private val mActivity: Activity,
        private val mStreamType: Int,
        volumeStepCount: Int)
{
    /**
     * Declared before volumeStepLevel on purpose: initializers run top to bottom, and the step
     * calculation calls getMaxVolumeLevel(), which needs this manager. The step uses integer
     * division. With max 15 and 5 steps it is 3. With 20 steps it is 0, and the level never moves.
     * A step count of 0 throws ArithmeticException.
     */
    private val mAudioManager: AudioManager = mActivity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // Расчет величины шага регулировки громкости
    private val volumeStepLevel = getMaxVolumeLevel() / volumeStepCount

    /**
     * Вернет макисмальное значение уровня громкости заданного аудиопотока
     */
    fun getMaxVolumeLevel(): Int {
        return mAudioManager.getStreamMaxVolume(mStreamType)
    }

    /**
     * Вернет текущее значение уровня громкости заданного аудиопотока
     */
    fun getVolumeLevel(): Int {
        return mAudioManager.getStreamVolume(mStreamType)
    }

    /**
     * Установит значение уровня громкости для заданного аудиопотока
     * [newVolume] - новый уровень громкости для установки
     */
    fun setVolumeLevel(newVolume: Int) {
        mAudioManager.setStreamVolume(mStreamType, newVolume, 0)
    }

    /**
     * Настроит контроль аудиопотоков заданным типом потока
     */
    fun controlStream() {
        // While this activity is in front, the hardware volume keys adjust this stream.
        mActivity.volumeControlStream = mStreamType
    }

    /**
     * Увеличит громкость воспроизведения звука заданного аудиопотока
     */
    fun volumeUp(): Boolean {
        // Если текущий уровень равен макимальному - ничего не делаем
        if (getVolumeLevel() == getMaxVolumeLevel()) {
            return false
        }
        // Clamp to the maximum. With max 15, step 3 and current 14, the sum 17 becomes 15.
        val volumeLevel = if ((getVolumeLevel() + volumeStepLevel) > mAudioManager.getStreamMaxVolume(mStreamType))
            mAudioManager.getStreamMaxVolume(mStreamType) else (getVolumeLevel() + volumeStepLevel)
        // Flags 0 means no system volume UI and no feedback sound.
        mAudioManager.setStreamVolume(mStreamType, volumeLevel, 0)

        return true
    }

    /**
     * Уменьшит громкость воспроизведения звука заданного аудиопотока
     */
    fun volumeDown(): Boolean {
        // Если текущий уровень равен нулю - ничего не делаем
        if (getVolumeLevel() == 0) {
            return false
        }
        // Clamp at zero. With step 3 and current 2, the result -1 becomes 0.
        val volumeLevel = if ((getVolumeLevel() - volumeStepLevel) < 0)
            0 else (getVolumeLevel() - volumeStepLevel)

        mAudioManager.setStreamVolume(mStreamType, volumeLevel, 0)

        return true
    }

    /**
     * Приглушит воспроизведение звука деактивировав аудиопоток
     */
    fun mute(): Boolean {
        // Если текущий уровень равен нулю - ничего не делаем
        if (getVolumeLevel() == 0) {
            return false
        }
        mAudioManager.setStreamVolume(mStreamType, 0, 0)

        return true
    }
}
