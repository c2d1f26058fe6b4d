package com.alrovo

import alrovo.AppSettings
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import kotlin.math.sqrt

class OnLock_Service {

    companion object {
        internal class SensorListener : SensorEventListener {
            override fun onSensorChanged(se: SensorEvent) {
                if (!ClockWidgetProvider.isSensorEnabled()) return
                when (se.sensor.type) {
                    Sensor.TYPE_ACCELEROMETER -> {
                        val magnitude = se.values.let {
                            sqrt(it[0] * it[0] + it[1] * it[1] + it[2] * it[2])
                        }
                        accelLast = accelCurrent
                        accelCurrent = magnitude
                        val delta = accelCurrent - accelLast
                        // Decaying sum of magnitude changes: each event keeps 90% of the old value
                        // and adds the new delta. At rest the delta is 0 and accel fades toward 0.
                        // A jump from 9.8 to 14.8 adds 5.
                        accel = accel * 0.9f + delta

                        // Shake detected: debounce, reset the filter and toggle the state
                        val threshold = AppSettings.getInstance().getShakeThreshold() / 10f
                        // The setting is stored in tenths, so a setting of 25 triggers above 2.5.
                        if (accel > threshold) {
                            // Return leaves the whole handler, so there is at most one toggle per
                            // 333 ms and the filter is not reset meanwhile.
                            if (System.currentTimeMillis() - lastShakeTime < 333) return
                            lastShakeTime = System.currentTimeMillis()
                            accel = 0f
                            // Restarting from standard gravity keeps the next delta from counting
                            // the reset as a spike.
                            accelCurrent = 9.80665f
                            accelLast = 9.80665f
                            appContext?.let { ensureHelperStarted(it) }
                            isVibrating = !isVibrating
                            appContext?.also { refreshLock(it) }
                        }
                    }

                    Sensor.TYPE_ROTATION_VECTOR -> { // only the first four components are passed on
                        // Read before handleSensorValues, so a change made there can be detected.
                        val previousRotation = currentRotation
                        val values = se.values
                        if (values.size > 4) {
                            val rotationVector = FloatArray(4)
                            System.arraycopy(values, 0, rotationVector, 0, 4)
                            handleSensorValues(rotationVector)
                        } else {
                            handleSensorValues(values)
                        }
                        if (previousRotation != currentRotation && AppSettings.getInstance().getRotationMode() == 6) {
                            if (!isRotationUpdating()) {
                                updateRotation()
                            }
                        }
                    }
                }
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            }
        }

    }

}
