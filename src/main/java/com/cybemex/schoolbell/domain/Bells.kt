/*
 * Keeps three bell names paired by index with raw sound resource ids and tracks the current bell,
 * which starts at index 0. Choosing by name or by position updates both name and sound id.
 */
package com.cybemex.schoolbell.domain

import com.cybemex.schoolbell.R

class Bells {
    private val _names = arrayOf("School Bell 1", "School Bell 2", "School Bell 3")
    private val _sounds = intArrayOf(R.raw.school_1_cut, R.raw.school_2_cut, R.raw.school_3_cut)

    private val _bellNames = mutableListOf<String>()
    private val _bellSounds = mutableListOf<Int>()

    init {
        for (i in _names.indices) {
            _bellNames.add(_names[i])
        }
        for (i in _sounds.indices) {
            _bellSounds.add(_sounds[i])
        }
    }

    /**
     * Declared after the init block, so the lists are already filled when index 0 is read.
     */
    var currentBellName = _bellNames[0]
        private set
    var currentBellSoundId = _bellSounds[0]
        private set
    val currentBellPosition get() = _bellNames.indexOf(currentBellName)

    /**
     * An unknown name is still stored but keeps the previous sound id, and currentBellPosition
     * then returns -1.
     */
    fun setCurrentBell(currentBellName: String) {
        this.currentBellName = currentBellName
        for (i in _bellNames.indices) {
            if (_bellNames[i] == currentBellName) {
                currentBellSoundId = _bellSounds[i]
            }
        }
    }

    fun setCurrentBell(position: Int) {
        currentBellName = _bellNames[position]
        currentBellSoundId = _bellSounds[position]
    }

    fun getBellName(position: Int): String {
        return _bellNames[position]
    }

    val bellNames get() = _bellNames
}
