package elsarex;

/**
 * Package-private, so only code in package elsarex can reference it.
 */
class LyricHelper {
}
