package com.galrabex.android.traftermab;

/** Checks and formats the lines of a parsed log. */
class CodeBuilder {
    /** Two hex digits of the sum, modulo 256, of count chars of line from start. */
    String checksum(String line, int start, int count) {
        int sum = 0;
        for (int i = start; i < start + count; i++) {
            sum += line.charAt(i);
        }
        return SerialProtocol.toHex(sum);
    }

    /** The code in groups of two characters. */
    String formatCode(String code) {
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < code.length(); i += 2) {
            if (i > 0) {
                formatted.append(' ');
            }
            formatted.append(code, i, Math.min(i + 2, code.length()));
        }
        return formatted.toString();
    }
}
