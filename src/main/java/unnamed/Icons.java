package unnamed;

/**
 * Resource path of each image index that GameScreen.loadImage loads; indices it never loads are
 * null. Images 0 to 11 are the message portraits, 47 the soft key icons.
 */
public final class Icons {

    public static final String[] paths = {
            "/i0.png", "/i1.png", "/i2.png", "/i3.png", "/i4.png", "/i5.png", "/i6.png", "/i7.png",
            "/i8.png", "/i9.png", "/i10.png", "/i11.png", "/i12.png", "/i13.png", null, null,
            "/i16.png", "/i17.png", "/i18.png", "/i19.png", "/i20.png", "/i21.png", "/i22.png",
            null, "/i24.png", null, null, null, "/i28.png", "/i29.png", null, null, null,
            "/i33.png", "/i34.png", "/i35.png", null, "/i37.png", "/i38.png", null, null, null,
            "/i42.png", "/i43.png", "/i44.png", "/i45.png", "/i46.png", "/i47.png", "/i48.png",
            "/i49.png", null, "/i51.png", "/i52.png"
    };
}
