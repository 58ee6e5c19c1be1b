package com.norvomex.camera;

public final class Manifest {
    public static final class permission {
        /**
         * The package prefix here differs from this class's package, com.norvomex.camera.
         */
        public static final String C2D_MESSAGE="com.norvomex.AirsightP2PCam264.permission.C2D_MESSAGE";
    }
}
