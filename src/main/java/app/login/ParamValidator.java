/*
 * Static helpers used around login and transfers: bounds checks on client properties, login tokens
 * and status codes; error dispatch to TransferListener lists; byte writing in a chosen endianness;
 * chunk reading from memory or file; dp conversion; and showing a view. The notify methods share
 * one pattern. When forceClose is false, listeners get an error callback with an ErrorType. When
 * it is true, they get onInterruption, except notifySocketTimeout, which then notifies no one.
 */
package app.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import com.taldalio.util.Log;

import fr.bmartel.protocol.http.HttpFrame;
import fr.bmartel.protocol.http.states.HttpStates;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import app.common.text.util.TextBuilder;
import app.net.listener.TransferListener;
import app.net.status.ErrorType;
import app.net.status.StorageType;

/**
 * Parameter validation and transfer helper methods.
 */
public final class ParamValidator {
    /**
     * Check the length of a client property value.
     */
    public static boolean validateClientProperty(String key, String value) {
        // Each known key has its own maximum length. A null value throws NullPointerException on
        // length().
        boolean check;
        switch (key) {
            case "wallpaper":
                // wallpaper values may be at most 1000 characters; 1001 fails.
                check = (value.length() <= 1000);
                break;
            case "passcodeTimeout":
                check = (value.length() <= 10000);
                break;
            default:
                Log.e("ParamValidatorUtil", "******* checkClientProperties unhandled key *********: " + key);
                // Unknown keys are logged but accepted, so new keys pass without a limit.
                return true;
        }
        if (!check) {
            Log.e("ParamValidatorUtil", "checkClientProperties ERROR key: "+key+", value: "+value);
        }
        return check;
    }

    /**
     * Acts only when content length is zero or negative. With forceClose false each listener gets
     * onDownloadError with INVALID_HTTP_RESPONSE; with forceClose true each gets onInterruption
     * instead.
     */
    public static void notifyContentLengthError(boolean forceClose, List<TransferListener> listeners, HttpFrame httpFrame) {
        // Fires only for a length of zero or less; for example, a frame reporting 0 notifies every
        // listener.
        if (httpFrame.getContentLength() <= 0) {
            int i;
            if (!forceClose) {
                for (i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onDownloadError(ErrorType.INVALID_HTTP_RESPONSE,
                            "Error content length is inconsistent");
                }
            } else {
                for (i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onInterruption();
                }
            }
        }
    }

    /**
     * Any parsing state other than HTTP_FRAME_OK notifies all listeners, using the same forceClose
     * split as notifyContentLengthError.
     */
    public static void notifyHttpFrameError(boolean forceClose, List<TransferListener> listeners, HttpStates parsingState) {
        // check parsing state
        if (parsingState != HttpStates.HTTP_FRAME_OK) {
            int i;
            if (!forceClose) {
                for (i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onDownloadError(ErrorType.INVALID_HTTP_RESPONSE, "Error occurred while parsing http frame");
                }
            } else {
                for (i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onInterruption();
                }
            }
        }
    }

    /**
     * Same check and dispatch as notifyHttpFrameError; only the message text differs, naming
     * headers instead of the frame.
     */
    public static void notifyHttpHeaderError(boolean forceClose, List<TransferListener> listeners, HttpStates parsingState) {
        // check parsing state
        if (parsingState != HttpStates.HTTP_FRAME_OK) {
            int i;
            if (!forceClose) {
                for (i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onDownloadError(ErrorType.INVALID_HTTP_RESPONSE, "Error occurred while parsing http headers");
                }
            } else {
                for (i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onInterruption();
                }
            }
        }
    }

    /**
     * Check the login token.
     */
    public static boolean checkLoginToken(String loginToken) {
        // Lengths 0 to 1000 pass, so an empty token is accepted; a 1001-character token is
        // rejected and logged.
        if (loginToken.length() < 0 || loginToken.length() > 1000) {
            Log.e("ParamValidatorUtil", "checkLoginToken ERROR login: " + loginToken);
            return false;
        }
        return true;
    }

    /**
     * Check status.
     */
    public static boolean checkStatus(int status) {
        // The accepted range is -10 to 301 inclusive, which covers the 301 redirect status used by
        // the callbacks.
        if (status < -10 || status > 301) {
            TextBuilder.logWithValue("checkStatus ERROR status: ", status, "ParamValidatorUtil");
            return false;
        }
        return true;
    }

    /**
     * Convert android dp to pixels.
     */
    public static float dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline; on a 480 dpi screen, 10 dp becomes 10 ×
        // 3 = 30 px.
        return dp * ((float) displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Notify transfer listeners with error.
     */
    public static void notifyConnectionError(boolean forceClose, List<TransferListener> listeners,
                                             boolean isDownload, String message) {
        // With forceClose false, isDownload picks onDownloadError (true) or onUploadError (false),
        // both with CONNECTION_ERROR. With forceClose true every listener gets onInterruption.
        ErrorType errorType = ErrorType.CONNECTION_ERROR;
        // The same errorType goes to every listener; only the callback method changes with
        // isDownload.
        int i;
        if (!forceClose) {
            if (isDownload) {
                for (i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onDownloadError(errorType, message);
                }
            } else {
                for (i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onUploadError(errorType, message);
                }
            }
        } else {
            for (i = 0; i < listeners.size(); i++) {
                listeners.get(i).onInterruption();
            }
        }
    }

    /**
     * Notify a socket timeout to transfer listeners.
     */
    public static void notifySocketTimeout(boolean forceClose, List<TransferListener> listeners,
                                           boolean isDownload, String message) {
        // Same split as notifyConnectionError with SOCKET_TIMEOUT, but with forceClose true no
        // listener is called.
        ErrorType errorType = ErrorType.SOCKET_TIMEOUT;
        // Without the forceClose branch, a timeout during a forced close is silent for listeners.
        int i;
        if (!forceClose) {
            if (isDownload) {
                for (i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onDownloadError(errorType, message);
                }
            } else {
                for (i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onUploadError(errorType, message);
                }
            }
        }
    }

    /**
     * Write an int in a certain endianness in a byte array.
     */
    public static void writeInt(byte[] bytes, int offset, int value, ByteOrder byteOrder) {
        // Writes four bytes from offset, so offset + 4 must be within the array. For example,
        // 0x01020304 becomes 01 02 03 04 in big endian and 04 03 02 01 otherwise.
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            bytes[offset++] = ((byte) ((value >> 24) & 0xFF));
            bytes[offset++] = ((byte) ((value >> 16) & 0xFF));
            bytes[offset++] = ((byte) ((value >> 8) & 0xFF));
            bytes[offset++] = ((byte) ((value >> 0) & 0xFF));
        } else {
            bytes[offset++] = ((byte) ((value >> 0) & 0xFF));
            bytes[offset++] = ((byte) ((value >> 8) & 0xFF));
            bytes[offset++] = ((byte) ((value >> 16) & 0xFF));
            bytes[offset++] = ((byte) ((value >> 24) & 0xFF));
        }
    }

    /**
     * Write an short in a certain endianness in a byte array.
     */
    public static void writeShort(byte[] bytes, int offset, short value, ByteOrder byteOrder) {
        // Writes two bytes at offset and offset + 1. The 0xFF mask keeps each byte correct even
        // for negative shorts.
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            bytes[offset] = ((byte) ((value >> 8) & 0xFF));
            bytes[offset + 1] = ((byte) ((value >> 0) & 0xFF));
        } else {
            bytes[offset] = ((byte) ((value >> 0) & 0xFF));
            bytes[offset + 1] = ((byte) ((value >> 8) & 0xFF));
        }
    }

    /**
     * Method to read bytes depending on storage type
     */
    public static byte[] readBytes(StorageType type, byte[] buffer,
                                   RandomAccessFile randomAccessFile, int offset, int bufferSize) throws IOException {
        byte[] readBytes;
        // RAM storage copies bufferSize bytes from buffer starting at offset. Arrays.copyOfRange
        // pads with zeros if the range runs past the buffer's end.
        if (type == StorageType.RAM_STORAGE) {
            readBytes = Arrays.copyOfRange(buffer, offset, offset + bufferSize);
        } else {
            readBytes = new byte[bufferSize];
            // File storage seeks to offset and makes a single read. If the file has fewer bytes
            // left, the tail of the returned array stays zero.
            randomAccessFile.seek(offset);
            randomAccessFile.read(readBytes);
        }
        return readBytes;
    }

    /**
     * make the view visible
     */
    @SuppressLint("NewApi")
    public static boolean showView(View view) {
        // Always returns true once the view is made visible.
        view.setVisibility(View.VISIBLE);
        return true;
    }

}
