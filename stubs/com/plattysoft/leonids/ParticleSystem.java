// Stand-in for Leonids' ParticleSystem (not served anywhere): particles are image views of the
// drawable, added to the parent view and moved about 30 times a second on the main thread. Each
// lives timeToLive ms, starts at the emitter at rest and accelerates at a random module (px/ms²)
// and angle (degrees, 0 = right, 90 = down) within the ranges set; it turns at a random speed
// (degrees/s), is scaled by the modifiers and fades out over its last ms as set. The emitter is in
// screen coordinates and sends particlesPerSecond, at most maxParticles alive at once.
package com.plattysoft.leonids;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.plattysoft.leonids.modifiers.ScaleModifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ParticleSystem {

    private static final long FRAME_MILLIS = 33;

    private final ViewGroup parent;
    private final int maxParticles;
    private final Drawable drawable;
    private final long timeToLive;
    private final Random random = new Random();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ScaleModifier> modifiers = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();

    private float minAcceleration;
    private float maxAcceleration;
    private int minAngle;
    private int maxAngle;
    private float minRotationSpeed;
    private float maxRotationSpeed;
    private long fadeOutMillis;

    private int emitterX;
    private int emitterY;
    private float particlesPerMilli;
    private long startTime;
    private int emitted;
    private boolean emitting;
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (running) {
                update(SystemClock.uptimeMillis() - startTime);
                handler.postDelayed(this, FRAME_MILLIS);
            }
        }
    };

    public ParticleSystem(ViewGroup parent, int maxParticles, Drawable drawable, long timeToLive) {
        this.parent = parent;
        this.maxParticles = maxParticles;
        this.drawable = drawable;
        this.timeToLive = timeToLive;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        return setAccelerationModuleAndAndAngleRange(acceleration, acceleration, angle, angle);
    }

    public ParticleSystem setAccelerationModuleAndAndAngleRange(float minAcceleration, float maxAcceleration,
                                                               int minAngle, int maxAngle) {
        this.minAcceleration = minAcceleration;
        this.maxAcceleration = maxAcceleration;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
        return this;
    }

    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        this.minRotationSpeed = minRotationSpeed;
        this.maxRotationSpeed = maxRotationSpeed;
        return this;
    }

    public ParticleSystem addModifier(ScaleModifier modifier) {
        modifiers.add(modifier);
        return this;
    }

    public ParticleSystem setFadeOut(long millisecondsBeforeEnd) {
        fadeOutMillis = millisecondsBeforeEnd;
        return this;
    }

    public void emit(int emitterX, int emitterY, int particlesPerSecond) {
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        this.emitterX = emitterX - location[0];
        this.emitterY = emitterY - location[1];
        particlesPerMilli = particlesPerSecond / 1000f;
        startTime = SystemClock.uptimeMillis();
        emitted = 0;
        emitting = true;
        if (!running) {
            running = true;
            handler.post(frame);
        }
    }

    /** No new particles; those alive play out their lives. */
    public void stopEmitting() {
        emitting = false;
    }

    /** Stops at once and removes every particle. */
    public void cancel() {
        emitting = false;
        running = false;
        handler.removeCallbacks(frame);
        for (Particle particle : particles) {
            parent.removeView(particle.view);
        }
        particles.clear();
    }

    private void update(long now) {
        if (emitting) {
            // A particle that finds maxParticles alive is skipped, not sent later in a burst.
            while (emitted < particlesPerMilli * now) {
                if (particles.size() < maxParticles) {
                    particles.add(new Particle(emitted / particlesPerMilli));
                }
                emitted++;
            }
        }
        Iterator<Particle> iterator = particles.iterator();
        while (iterator.hasNext()) {
            Particle particle = iterator.next();
            if (!particle.update(now)) {
                parent.removeView(particle.view);
                iterator.remove();
            }
        }
        if (!emitting && particles.isEmpty()) {
            running = false;
        }
    }

    private float between(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    private final class Particle {
        final ImageView view;
        final float born;
        final float accelerationX;
        final float accelerationY;
        final float rotationSpeed;

        Particle(float born) {
            this.born = born;
            float acceleration = between(minAcceleration, maxAcceleration);
            double angle = Math.toRadians(between(minAngle, maxAngle));
            accelerationX = (float) (acceleration * Math.cos(angle));
            accelerationY = (float) (acceleration * Math.sin(angle));
            rotationSpeed = between(minRotationSpeed, maxRotationSpeed);
            Drawable.ConstantState state = drawable.getConstantState();
            view = new ImageView(parent.getContext());
            view.setImageDrawable(state != null ? state.newDrawable() : drawable);
            parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /** Places the particle at its age; false once its life is over. */
        boolean update(long now) {
            float age = now - born;
            if (age > timeToLive) {
                return false;
            }
            view.setTranslationX(emitterX - Math.max(drawable.getIntrinsicWidth(), 0) / 2f
                    + accelerationX * age * age / 2);
            view.setTranslationY(emitterY - Math.max(drawable.getIntrinsicHeight(), 0) / 2f
                    + accelerationY * age * age / 2);
            view.setRotation(rotationSpeed * age / 1000);
            for (ScaleModifier modifier : modifiers) {
                view.setScaleX(modifier.scaleAt((long) age));
                view.setScaleY(modifier.scaleAt((long) age));
            }
            long fadeStart = timeToLive - fadeOutMillis;
            view.setAlpha(fadeOutMillis > 0 && age > fadeStart ? (timeToLive - age) / fadeOutMillis : 1f);
            return true;
        }
    }
}
