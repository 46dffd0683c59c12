/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.zenlerio.jio.jiocore;

class Placeholder {
}
