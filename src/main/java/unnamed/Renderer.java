package unnamed;

/**
 * The game's renderer. GameScreen creates one and keeps it; all drawing goes through Level, so it
 * holds nothing.
 */
public final class Renderer {
}
