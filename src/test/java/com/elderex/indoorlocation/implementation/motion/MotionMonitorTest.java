/*
 * Feeds made-up sensor readings through Robolectric's sensor manager shadow into a MotionMonitor
 * and checks what its listener reports: steps, movement, speed, course, holding mode and
 * orientation. setUp registers every sensor type the monitor uses, so send always finds a default
 * sensor, then records listener calls as strings in events, and steps and speeds in their own
 * lists. Tests that need live readings call start() first; the speed test instead fills the
 * monitor's private step buffer and calls updateSpeed by reflection.
 */
package com.elderex.indoorlocation.implementation.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.elderex.indoorlocation.ElderexMotionMonitorListener;
import com.elderex.indoorlocation.ElderexStep;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** The motion monitor as PositionEngine starts it, with Robolectric's sensor shadows for the phone's sensors. */
@RunWith(RobolectricTestRunner.class)
public class MotionMonitorTest {

    /**
     * Listener calls rendered as strings in arrival order, so a test can assert a whole sequence
     * at once.
     */
    private final List<String> events = new ArrayList<>();
    private final List<ElderexStep> steps = new ArrayList<>();
    private final List<Float> speeds = new ArrayList<>();
    private ShadowSensorManager sensors;
    private MotionMonitor monitor;

    @Before
    public void setUp() {
        Application context = RuntimeEnvironment.getApplication();
        // The shadow is what lets a test add sensors and push events to the listeners registered
        // with them.
        sensors = Shadow.extract(context.getSystemService(Context.SENSOR_SERVICE));
        for (int type : new int[]{Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY, Sensor.TYPE_ACCELEROMETER,
                Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        monitor = new MotionMonitor(context);
        monitor.addListener(new ElderexMotionMonitorListener() {
            public void onStepDetected(ElderexStep step) {
                steps.add(step);
            }

            public void onCourseChanged(double azimuth) {
                events.add(String.format("course %.2f", azimuth));
            }

            public void onHoldingModeChanged(String mode) {
                events.add(mode);
            }

            // Vertical acceleration is not recorded, which keeps the asserted event sequences
            // short.
            public void onVerticalAccelerationUpdate(float verticalAcceleration) {
            }

            public void onMovementChanged(boolean movementState) {
                events.add("moving " + movementState);
            }

            public void onSpeedChanged(float speed) {
                speeds.add(speed);
            }

            public void onOrientationUpdated(double yaw, double pitch, double roll) {
                // The roll is printed as an absolute value because a roll of -0.0 would format as
                // -0.00.
                events.add(String.format("orientation %.2f %.2f", pitch, Math.abs(roll)));
            }
        });
    }

    private void send(int type, float... values) {
        // The type must be one added in setUp; the values go to every listener registered for that
        // sensor.
        Sensor sensor = ((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    @Test
    public void detectsStepsAndReportsMovementSpeedAndStepLengthFromTheProfile() throws Exception {
        // The profile is set before start(); the step length checked below comes from this gender
        // and height.
        monitor.setUserProfile("MALE", 1.90);
        monitor.start();
        // walking: the vertical acceleration swings twice a second, a sample every 100 ms
        for (int i = 0; i < 40; i++) {
            // sin(2π * 2 * i / 10) repeats every 5 samples, 500 ms, so 2 swings a second of ±2.5,
            // and 40 samples make 4 s, 8 swings.
            send(Sensor.TYPE_LINEAR_ACCELERATION, 0, 0, (float) (2.5 * Math.sin(2 * Math.PI * 2 * i / 10.0)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The sleep moves the wall clock along with the looper's, since steps are kept with
            // Date timestamps.
            Thread.sleep(100);
        }
        assertTrue(events.contains("moving true"));
        assertTrue(steps.size() >= 4);
        assertTrue(speeds.get(speeds.size() - 1) > 0.5f);
        // 2 steps a second for a 1.90 m man: 1.90 * 0.3139 * 1.1 * sqrt(2 * (2 - 1.1 + 1)) = 1.2 at most
        assertEquals(1.2, ElderexStep.STEP_LENGTH, 0.0);
        monitor.stop();
    }

    @Test
    public void theSpeedIsTheWalkBetweenTheFirstAndLastStepOverTheirSpan() {
        // The private steps buffer is filled directly, so neither sensor input nor start() is
        // needed.
        List<BufferedStep> walked = ReflectionHelpers.getField(monitor, "steps");
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            // Three steps of 0.62 m at 1000, 500 and 0 ms before now: the walk after the first is
            // 2 * 0.62 = 1.24 m over 1 s, so 1.24 m/s.
            walked.add(new BufferedStep(new Date(now - 1000 + 500 * i), 0, 0.62));
        }
        ReflectionHelpers.callInstanceMethod(monitor, "updateSpeed");
        assertEquals(1.24f, (float) ReflectionHelpers.getField(monitor, "speed"), 1e-6f);
    }

    @Test
    public void reportsTheCourseFromTheCompass() {
        monitor.start();
        // phone flat, screen up, magnetic north along its -x axis: it points east
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        send(Sensor.TYPE_MAGNETIC_FIELD, -30, 0, -40);
        // 1.57 is π/2 radians, a quarter turn from north.
        assertEquals("course 1.57", events.get(events.size() - 1));
    }

    @Test
    public void reportsHoldingModeAndOrientationFromTheGyroscope() {
        // The gyroscope feature is declared before start(), the point where the monitor begins
        // listening.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        monitor.start();
        // Gravity mostly along y gives MODE_POCKET, then gravity mostly along z gives
        // MODE_ON_TABLE; unknown is the first mode reported, before either.
        send(Sensor.TYPE_GRAVITY, 0, 9.5f, 1.0f);
        send(Sensor.TYPE_GRAVITY, 0.1f, 0.1f, 9.8f);
        // upright in the hand: rotation vector of 90 degrees about x
        send(Sensor.TYPE_ROTATION_VECTOR, (float) Math.sin(Math.PI / 4), 0, 0, (float) Math.cos(Math.PI / 4));
        send(Sensor.TYPE_LINEAR_ACCELERATION, 0, 0, 0);
        assertEquals("[unknown, MODE_POCKET, MODE_ON_TABLE, orientation -1.57 0.00]", events.toString());
    }
}
