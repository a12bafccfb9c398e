package com.galrabex.android.traftermab;

/**
 * A small VT100 subset: printable text with wrap, CR, LF, BS, TAB and the ESC [ sequences for
 * cursor moves (A B C D H f), erase (J K), colours (m) and the cursor keys mode (? 1 h / l).
 * Other escape sequences are swallowed.
 */
class Emulator {
    final ScreenBuffer screen;
    private int columns;
    private int rows;
    private int cursorRow;
    /** May stand at columns after the last column is written: the next char wraps. */
    private int cursorCol;
    private int fore, back;
    private boolean bold, reverse;
    private boolean applicationCursorMode;
    // 0 text, 1 after ESC, 2 in ESC [, 3 in another ESC sequence
    private int escapeState;
    private final StringBuilder parameters = new StringBuilder();

    Emulator(ScreenBuffer screen, int columns, int rows) {
        this.screen = screen;
        this.columns = columns;
        this.rows = rows;
        resetStyle();
    }

    private void resetStyle() {
        fore = ScreenBuffer.foreOf(screen.defaultStyle);
        back = ScreenBuffer.backOf(screen.defaultStyle);
        bold = false;
        reverse = false;
    }

    void resize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        cursorRow = Math.min(cursorRow, rows - 1);
        cursorCol = Math.min(cursorCol, columns - 1);
    }

    /** The emulator takes input as soon as it exists. */
    boolean isActive() {
        return true;
    }

    int getCursorRow() {
        return cursorRow;
    }

    int getCursorCol() {
        return Math.min(cursorCol, columns - 1);
    }

    /** True after ESC [ ? 1 h: the cursor keys send ESC O instead of ESC [. */
    boolean isApplicationCursorMode() {
        return applicationCursorMode;
    }

    void process(byte[] buffer, int pos, int length) {
        for (int i = pos; i < pos + length; i++) {
            processByte(TransferState.sevenBit ? buffer[i] & 0x7f : buffer[i] & 0xff);
        }
    }

    private void processByte(int b) {
        switch (escapeState) {
        case 1:
            escapeState = (b == '[') ? 2 : (b >= 0x20 && b <= 0x2f) ? 3 : 0;
            parameters.setLength(0);
            return;
        case 2:
            if (b >= 0x40 && b <= 0x7e) {
                escapeState = 0;
                controlSequence((char) b);
            } else {
                parameters.append((char) b);
            }
            return;
        case 3:
            // intermediate bytes, then one final byte
            if (b < 0x20 || b > 0x2f) {
                escapeState = 0;
            }
            return;
        }
        switch (b) {
        case 27:
            escapeState = 1;
            break;
        case '\r':
            cursorCol = 0;
            if (TransferState.autoLf) {
                lineFeed();
            }
            break;
        case '\n':
        case 11:
        case 12:
            lineFeed();
            break;
        case 8:
            cursorCol = Math.max(0, getCursorCol() - 1);
            break;
        case 9:
            cursorCol = Math.min(columns - 1, (cursorCol / 8 + 1) * 8);
            break;
        default:
            if (b >= 0x20 && b != 0x7f && (b < 0x80 || b >= 0xa0)) {
                if (cursorCol >= columns) {
                    cursorCol = 0;
                    lineFeed();
                }
                screen.set(cursorRow, cursorCol++, (char) b, ScreenBuffer.style(fore, back, bold, reverse));
            }
        }
    }

    private void lineFeed() {
        if (cursorRow < rows - 1) {
            cursorRow++;
        } else {
            screen.scrollUp();
        }
    }

    /** The parameter at index, or def when it is absent or not a number. */
    private static int parameter(String[] values, int index, int def) {
        try {
            return Integer.parseInt(values[index]);
        } catch (RuntimeException e) {
            return def;
        }
    }

    private void controlSequence(char command) {
        boolean privateMode = parameters.length() > 0 && parameters.charAt(0) == '?';
        String[] values = parameters.substring(privateMode ? 1 : 0).split(";", -1);
        int count = Math.max(1, parameter(values, 0, 1));
        switch (command) {
        case 'A':
            cursorRow = Math.max(0, cursorRow - count);
            cursorCol = getCursorCol();
            break;
        case 'B':
            cursorRow = Math.min(rows - 1, cursorRow + count);
            cursorCol = getCursorCol();
            break;
        case 'C':
            cursorCol = Math.min(columns - 1, cursorCol + count);
            break;
        case 'D':
            cursorCol = Math.max(0, getCursorCol() - count);
            break;
        case 'H':
        case 'f':
            cursorRow = Math.min(rows, count) - 1;
            cursorCol = Math.min(columns, Math.max(1, parameter(values, 1, 1))) - 1;
            break;
        case 'J':
            eraseDisplay(parameter(values, 0, 0));
            break;
        case 'K':
            eraseLine(cursorRow, parameter(values, 0, 0));
            break;
        case 'm':
            for (int i = 0; i < values.length; i++) {
                selectGraphicRendition(parameter(values, i, 0));
            }
            break;
        case 'h':
        case 'l':
            if (privateMode && parameter(values, 0, 0) == 1) {
                applicationCursorMode = (command == 'h');
            }
            break;
        }
    }

    /** 0: cursor to end of row, 1: start of row to cursor, 2: whole row. */
    private void eraseLine(int row, int mode) {
        int col = getCursorCol();
        screen.clear(row, mode == 0 ? col : 0, mode == 1 ? col + 1 : columns);
    }

    /** 0: cursor to end of screen, 1: start of screen to cursor, 2: whole screen. */
    private void eraseDisplay(int mode) {
        for (int row = 0; row < rows; row++) {
            if (row == cursorRow) {
                eraseLine(row, mode);
            } else if (mode == 2 || (mode == 0) == (row > cursorRow)) {
                screen.clear(row, 0, columns);
            }
        }
    }

    private void selectGraphicRendition(int code) {
        if (code == 0) {
            resetStyle();
        } else if (code == 1) {
            bold = true;
        } else if (code == 22) {
            bold = false;
        } else if (code == 7) {
            reverse = true;
        } else if (code == 27) {
            reverse = false;
        } else if (code >= 30 && code <= 37) {
            fore = code - 30;
        } else if (code == 39) {
            fore = ScreenBuffer.foreOf(screen.defaultStyle);
        } else if (code >= 40 && code <= 47) {
            back = code - 40;
        } else if (code == 49) {
            back = ScreenBuffer.backOf(screen.defaultStyle);
        }
    }
}
