package com.welrerio.homeani;

/**
 * Holder of the engine's small math value types. The world is right-handed with z up; the
 * camera of the home scene looks along +y, so walls and the desk sit at a y distance in front of
 * it. The vector and rotation types keep their numbers in a public array {@code mD}, because
 * callers read and write the components directly.
 */
public class SEVector {

    /**
     * A ray from a location along a direction, as the camera casts one through a screen point.
     * Callers intersect it with planes themselves.
     */
    public static class SERay {
        private SEVector3f mLocation;
        private SEVector3f mDirection;

        public SERay(SEVector3f location, SEVector3f direction) {
            mLocation = location;
            mDirection = direction;
        }

        public SEVector3f getLocation() {
            return mLocation;
        }

        public SEVector3f getDirection() {
            return mDirection;
        }
    }

    /**
     * A rectangle of width by height, spanned by an x axis and a y axis. Without axes it stands
     * upright facing the camera: x along world x, y along world z (the x-z plane).
     */
    public static class SERect3D {
        private SEVector3f mXAxis;
        private SEVector3f mYAxis;
        private float mWidth;
        private float mHeight;
        private float mScale = 1;

        public SERect3D() {
            this(new SEVector3f(1, 0, 0), new SEVector3f(0, 0, 1));
        }

        public SERect3D(SEVector3f xAxis, SEVector3f yAxis) {
            mXAxis = xAxis;
            mYAxis = yAxis;
        }

        public SERect3D(float width, float height) {
            this();
            mWidth = width;
            mHeight = height;
        }

        /**
         * The scale multiplies both sides.
         */
        public void setSize(float width, float height, float scale) {
            mWidth = width;
            mHeight = height;
            mScale = scale;
        }

        public float getWidth() {
            return mWidth * mScale;
        }

        public float getHeight() {
            return mHeight * mScale;
        }

        public SEVector3f getXAxis() {
            return mXAxis;
        }

        public SEVector3f getYAxis() {
            return mYAxis;
        }
    }

    /**
     * A rotation by an angle in degrees about an axis: mD is {angle, x, y, z}.
     */
    public static class SERotate {
        public float[] mD = new float[4];

        public SERotate(float angle, float x, float y, float z) {
            set(angle, x, y, z);
        }

        public void set(float angle, float x, float y, float z) {
            mD[0] = angle;
            mD[1] = x;
            mD[2] = y;
            mD[3] = z;
        }

        public float getAngle() {
            return mD[0];
        }

        @Override
        public SERotate clone() {
            return new SERotate(mD[0], mD[1], mD[2], mD[3]);
        }
    }

    public static class SEVector2f {
        public float[] mD = new float[2];

        public SEVector2f(float x, float y) {
            mD[0] = x;
            mD[1] = y;
        }

        public float getX() {
            return mD[0];
        }

        public float getY() {
            return mD[1];
        }

        public SEVector2f mul(float f) {
            return new SEVector2f(mD[0] * f, mD[1] * f);
        }
    }

    /**
     * Integer vector, used for screen coordinates in pixels.
     */
    public static class SEVector2i {
        public int[] mD = new int[2];

        public SEVector2i(int x, int y) {
            mD[0] = x;
            mD[1] = y;
        }

        public int getX() {
            return mD[0];
        }

        public int getY() {
            return mD[1];
        }

        public SEVector2i selfSubtract(SEVector2i v) {
            mD[0] -= v.mD[0];
            mD[1] -= v.mD[1];
            return this;
        }
    }

    /**
     * Three-float vector. The plain operations return a new vector; the self* ones change this
     * vector and return it, so they can be chained.
     */
    public static class SEVector3f {
        public float[] mD = new float[3];

        public SEVector3f() {
        }

        public SEVector3f(float x, float y, float z) {
            set(x, y, z);
        }

        public void set(float x, float y, float z) {
            mD[0] = x;
            mD[1] = y;
            mD[2] = z;
        }

        public float getX() {
            return mD[0];
        }

        public float getY() {
            return mD[1];
        }

        public float getZ() {
            return mD[2];
        }

        public SEVector3f add(SEVector3f v) {
            return clone().selfAdd(v);
        }

        public SEVector3f subtract(SEVector3f v) {
            return new SEVector3f(mD[0] - v.mD[0], mD[1] - v.mD[1], mD[2] - v.mD[2]);
        }

        public SEVector3f mul(float f) {
            return clone().selfMul(f);
        }

        public SEVector3f selfAdd(SEVector3f v) {
            mD[0] += v.mD[0];
            mD[1] += v.mD[1];
            mD[2] += v.mD[2];
            return this;
        }

        public SEVector3f selfMul(float f) {
            mD[0] *= f;
            mD[1] *= f;
            mD[2] *= f;
            return this;
        }

        public float dot(SEVector3f v) {
            return mD[0] * v.mD[0] + mD[1] * v.mD[1] + mD[2] * v.mD[2];
        }

        public SEVector3f cross(SEVector3f v) {
            return new SEVector3f(mD[1] * v.mD[2] - mD[2] * v.mD[1], mD[2] * v.mD[0] - mD[0] * v.mD[2],
                    mD[0] * v.mD[1] - mD[1] * v.mD[0]);
        }

        public float getLength() {
            return (float) Math.sqrt(dot(this));
        }

        /**
         * Returns the unit vector of this direction; a zero vector stays zero.
         */
        public SEVector3f normalize() {
            float length = getLength();
            return length == 0 ? clone() : mul(1 / length);
        }

        @Override
        public SEVector3f clone() {
            return new SEVector3f(mD[0], mD[1], mD[2]);
        }
    }
}
