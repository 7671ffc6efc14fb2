/* Stand-in for the FMOD audio engine's native library libfmod.so: empty, so that
   System.loadLibrary("fmod") finds it. */
