/*
 * Stand-in for the image library the printer SDK draws labels with: a plain renderer written from
 * the SDK's callers, not the real library. The drawing calls build a label JSON; turning a label
 * into print pixels paints each element as a solid box at its place and size.
 */
package com.jingchen.jcimagesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The drawing board and the renderer. Sizes and positions are millimetres.
 * <p>
 * Label JSON: {@code {"width", "height", "rotate", "dpi", "type", "elements": [{"type", "x", "y",
 * "width", "height", ...content}]}}. The current label starts with {@link #InitDrawingBoard} and
 * each Draw call adds one element; {@link #GenerateLableJson()} returns it.
 */
public final class JcImageSdkApi {

    /** Dots per millimetre when the job parameters give none. */
    public static final float DEFAULT_DOTS_PER_MM = 8f;

    private static final byte DOT = 0;
    private static final byte WHITE = (byte) 0xFF;

    private static JSONObject label = newLabel(0, 0, 0, "");
    private static String fontFamilyName;
    private static String fontFamilyPath;

    private JcImageSdkApi() {
    }

    /**
     * Takes the font folder: its {@code language.json} ({@code {"defaultFont": name, "fonts":
     * {name: file}}}) names the default font, whose file must be in the same folder.
     *
     * @param familyName the font family name the caller gives
     * @param familyPath the font folder
     * @return 0 when the default font is there; -1 no folder given, -2 language.json missing or
     * unreadable, -3 the default font file missing
     */
    public static synchronized int initImageProcessingDefault(String familyName, String familyPath) {
        if (familyPath == null || familyPath.isEmpty()) {
            return -1;
        }
        File folder = new File(familyPath);
        File languageFile = new File(folder, "language.json");
        String fontFile;
        try {
            JSONObject language = new JSONObject(readText(languageFile));
            String defaultFont = language.getString("defaultFont");
            fontFile = language.getJSONObject("fonts").getString(defaultFont);
        } catch (IOException | JSONException e) {
            return -2;
        }
        if (!new File(folder, fontFile).isFile()) {
            return -3;
        }
        fontFamilyName = familyName;
        fontFamilyPath = familyPath;
        return 0;
    }

    /**
     * Starts a new, empty label of the given size.
     */
    public static synchronized void InitDrawingBoard(float width, float height, int dpi, String type) {
        label = newLabel(width, height, dpi, type);
    }

    public static synchronized void DrawLableText(float x, float y, float width, float height, String text,
                                                  String fontFamily, float fontSize, int alignment, int rotate,
                                                  int bold, int italic, float letterSpacing, float lineSpacing,
                                                  boolean[] options) {
        JSONObject element = element("text", x, y, width, height);
        put(element, "value", text);
        put(element, "fontFamily", fontFamily != null ? fontFamily : fontFamilyName);
        put(element, "fontSize", fontSize);
        put(element, "textAlignHorizontal", alignment);
        put(element, "rotate", rotate);
        put(element, "bold", bold);
        put(element, "italic", italic);
        put(element, "letterSpacing", letterSpacing);
        put(element, "lineSpacing", lineSpacing);
        put(element, "options", booleans(options));
        add(element);
    }

    public static synchronized void DrawLableImage(String path, float x, float y, float width, float height,
                                                   int rotate, int colorFormat, float threshold) {
        JSONObject element = element("image", x, y, width, height);
        put(element, "value", path);
        put(element, "rotate", rotate);
        put(element, "colorFormat", colorFormat);
        put(element, "threshold", threshold);
        add(element);
    }

    public static synchronized void DrawLableQrCode(float x, float y, float width, float height, String content,
                                                    int errorLevel, int margin) {
        JSONObject element = element("qrcode", x, y, width, height);
        put(element, "value", content);
        put(element, "errorLevel", errorLevel);
        put(element, "margin", margin);
        add(element);
    }

    public static synchronized void DrawLableBarCode(float x, float y, float width, float height, int codeType,
                                                     String content, float barWidth, int fontSize, float rotate,
                                                     int textDistance) {
        JSONObject element = element("barcode", x, y, width, height);
        put(element, "value", content);
        put(element, "codeType", codeType);
        put(element, "barWidth", barWidth);
        put(element, "fontSize", fontSize);
        put(element, "rotate", rotate);
        put(element, "textDistance", textDistance);
        add(element);
    }

    public static synchronized void DrawLableGraph(float x, float y, float width, float height, int graphType,
                                                   int borderColor, float borderWidth, float cornerRadius,
                                                   int fillColor, float[] path) {
        JSONObject element = element("graph", x, y, width, height);
        put(element, "graphType", graphType);
        put(element, "borderColor", borderColor);
        put(element, "borderWidth", borderWidth);
        put(element, "cornerRadius", cornerRadius);
        put(element, "fillColor", fillColor);
        put(element, "path", floats(path));
        add(element);
    }

    /**
     * A line from (x, y) to (endX, endY); its box spans the two points.
     */
    public static synchronized void DrawLableLine(float x, float y, float endX, float endY, int lineType, int color,
                                                  float[] path) {
        JSONObject element = element("line", Math.min(x, endX), Math.min(y, endY),
                Math.abs(endX - x), Math.abs(endY - y));
        put(element, "x1", x);
        put(element, "y1", y);
        put(element, "x2", endX);
        put(element, "y2", endY);
        put(element, "lineType", lineType);
        put(element, "color", color);
        put(element, "path", floats(path));
        add(element);
    }

    /**
     * The current label as UTF-8 JSON.
     */
    public static synchronized byte[] GenerateLableJson() {
        return label.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Renders a label into print pixels.
     * <p>
     * paramJson's {@code printerImageProcessingInfo} gives the job: {@code width}, {@code height}
     * (mm), {@code printMultiple} (dots per mm), {@code orientation} (0/90/180/270, clockwise),
     * {@code margin} (top, left, bottom, right, dots of the turned page, painted white) and
     * {@code imageCrop} (top, left, bottom, right, dots cut from the turned page). Without it the
     * label's own size and {@link #DEFAULT_DOTS_PER_MM} are used. The canvas is the job's size in
     * dots; each element becomes a solid box.
     */
    public static ImageParam generatePrintData(String labelJson, String paramJson) {
        ImageParam result = new ImageParam();
        try {
            JSONObject page = new JSONObject(labelJson);
            JSONObject info = null;
            if (paramJson != null && !paramJson.isEmpty()) {
                JSONObject param = new JSONObject(paramJson);
                info = param.optJSONObject("printerImageProcessingInfo");
            }
            double widthMm = info != null && info.has("width") ? info.getDouble("width") : page.optDouble("width", 0);
            double heightMm = info != null && info.has("height") ? info.getDouble("height") : page.optDouble("height", 0);
            double dotsPerMm = info != null && info.has("printMultiple") ? info.getDouble("printMultiple") : DEFAULT_DOTS_PER_MM;
            int orientation = info != null ? info.optInt("orientation", 0) : page.optInt("rotate", 0);
            int canvasWidth = toDots(widthMm, dotsPerMm);
            int canvasHeight = toDots(heightMm, dotsPerMm);
            if (canvasWidth <= 0 || canvasHeight <= 0) {
                return fail(result, 1, "page size is empty");
            }
            if (orientation != 0 && orientation != 90 && orientation != 180 && orientation != 270) {
                return fail(result, 2, "orientation " + orientation + " not supported");
            }

            byte[] pixels = new byte[canvasWidth * canvasHeight];
            java.util.Arrays.fill(pixels, WHITE);
            JSONArray elements = page.optJSONArray("elements");
            for (int i = 0; elements != null && i < elements.length(); i++) {
                JSONObject element = elements.getJSONObject(i);
                int left = (int) Math.floor(element.optDouble("x", 0) * dotsPerMm);
                int top = (int) Math.floor(element.optDouble("y", 0) * dotsPerMm);
                // A box at least one dot wide and high, so a straight line still shows.
                int right = Math.max(left + 1, (int) Math.ceil((element.optDouble("x", 0)
                        + element.optDouble("width", 0)) * dotsPerMm));
                int bottom = Math.max(top + 1, (int) Math.ceil((element.optDouble("y", 0)
                        + element.optDouble("height", 0)) * dotsPerMm));
                fill(pixels, canvasWidth, canvasHeight, left, top, right, bottom, DOT);
            }

            int width = canvasWidth;
            int height = canvasHeight;
            if (orientation != 0) {
                pixels = rotate(pixels, canvasWidth, canvasHeight, orientation);
                if (orientation != 180) {
                    width = canvasHeight;
                    height = canvasWidth;
                }
            }

            int[] margin = box(info, "margin");
            if (margin[0] + margin[2] >= height || margin[1] + margin[3] >= width) {
                return fail(result, 3, "margins do not fit the page");
            }
            fill(pixels, width, height, 0, 0, width, margin[0], WHITE);
            fill(pixels, width, height, 0, 0, margin[1], height, WHITE);
            fill(pixels, width, height, 0, height - margin[2], width, height, WHITE);
            fill(pixels, width, height, width - margin[3], 0, width, height, WHITE);

            int[] crop = box(info, "imageCrop");
            int outWidth = width - crop[1] - crop[3];
            int outHeight = height - crop[0] - crop[2];
            if (outWidth <= 0 || outHeight <= 0) {
                return fail(result, 4, "crop leaves no image");
            }
            byte[] out = new byte[outWidth * outHeight];
            for (int y = 0; y < outHeight; y++) {
                System.arraycopy(pixels, (y + crop[0]) * width + crop[1], out, y * outWidth, outWidth);
            }
            result.width = outWidth;
            result.height = outHeight;
            result.data = out;
            result.errorCode = 0;
            result.errorInfo = "";
            return result;
        } catch (JSONException | NullPointerException e) {
            return fail(result, 5, "bad label or parameter JSON: " + e.getMessage());
        }
    }

    /**
     * Paints the margins (dots) of a base64 image white.
     *
     * @return the image as base64 text bytes, or null when the text is not an image
     */
    public static byte[] imageMarginPro(String base64, int top, int left, int bottom, int right) {
        Bitmap source = decode(base64);
        if (source == null || top < 0 || left < 0 || bottom < 0 || right < 0) {
            return null;
        }
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (y < top || y >= height - bottom || x < left || x >= width - right) {
                    pixels[y * width + x] = Color.WHITE;
                }
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return encode(bitmap);
    }

    /**
     * Cuts top, left, bottom and right (dots) off a base64 image.
     *
     * @return the image as base64 text bytes, or null when the text is not an image or nothing is
     * left
     */
    public static byte[] imageCrop(String base64, int top, int left, int bottom, int right) {
        Bitmap source = decode(base64);
        if (source == null || top < 0 || left < 0 || bottom < 0 || right < 0) {
            return null;
        }
        int width = source.getWidth() - left - right;
        int height = source.getHeight() - top - bottom;
        if (width <= 0 || height <= 0) {
            return null;
        }
        return encode(Bitmap.createBitmap(source, left, top, width, height));
    }

    private static JSONObject newLabel(float width, float height, int dpi, String type) {
        JSONObject board = new JSONObject();
        put(board, "width", width);
        put(board, "height", height);
        put(board, "rotate", 0);
        put(board, "dpi", dpi);
        put(board, "type", type);
        put(board, "elements", new JSONArray());
        return board;
    }

    private static JSONObject element(String type, float x, float y, float width, float height) {
        JSONObject element = new JSONObject();
        put(element, "type", type);
        put(element, "x", x);
        put(element, "y", y);
        put(element, "width", width);
        put(element, "height", height);
        return element;
    }

    private static void add(JSONObject element) {
        label.optJSONArray("elements").put(element);
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            if (value instanceof Float) {
                // Float values are written through double without float noise: 2.5f stays 2.5.
                object.put(key, Double.parseDouble(value.toString()));
            } else {
                object.put(key, value == null ? JSONObject.NULL : value);
            }
        } catch (JSONException e) {
            // Only non-finite numbers are refused; they are stored as text.
            try {
                object.put(key, String.valueOf(value));
            } catch (JSONException ignored) {
                // A plain string key and value cannot fail.
            }
        }
    }

    private static JSONArray booleans(boolean[] values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (boolean value : values) {
                array.put(value);
            }
        }
        return array;
    }

    private static JSONArray floats(float[] values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (float value : values) {
                try {
                    array.put(Double.parseDouble(Float.toString(value)));
                } catch (JSONException e) {
                    array.put(String.valueOf(value));
                }
            }
        }
        return array;
    }

    /**
     * Millimetres to dots, rounding any fraction up, as the print tasks' mm2Pix does.
     */
    private static int toDots(double mm, double dotsPerMm) {
        double dots = mm * dotsPerMm;
        if (dots - Math.floor(dots) < 1e-10) {
            return (int) dots;
        }
        return (int) dots + 1;
    }

    private static int[] box(JSONObject info, String key) throws JSONException {
        int[] values = new int[4];
        JSONArray array = info != null ? info.optJSONArray(key) : null;
        for (int i = 0; array != null && i < 4 && i < array.length(); i++) {
            values[i] = Math.max(0, (int) Math.round(array.getDouble(i)));
        }
        return values;
    }

    private static void fill(byte[] pixels, int width, int height, int left, int top, int right, int bottom,
                             byte value) {
        int x0 = Math.max(0, left);
        int y0 = Math.max(0, top);
        int x1 = Math.min(width, right);
        int y1 = Math.min(height, bottom);
        for (int y = y0; y < y1; y++) {
            java.util.Arrays.fill(pixels, y * width + x0, Math.max(y * width + x0, y * width + x1), value);
        }
    }

    /**
     * Turns the pixels clockwise by 90, 180 or 270 degrees.
     */
    private static byte[] rotate(byte[] pixels, int width, int height, int degrees) {
        byte[] out = new byte[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte value = pixels[y * width + x];
                if (degrees == 90) {
                    // New width is the old height: (x, y) goes to (height - 1 - y, x).
                    out[x * height + (height - 1 - y)] = value;
                } else if (degrees == 180) {
                    out[(height - 1 - y) * width + (width - 1 - x)] = value;
                } else {
                    // 270: (x, y) goes to (y, width - 1 - x).
                    out[(width - 1 - x) * height + y] = value;
                }
            }
        }
        return out;
    }

    private static ImageParam fail(ImageParam result, int code, String info) {
        result.errorCode = code;
        result.errorInfo = info;
        result.data = null;
        return result;
    }

    private static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static Bitmap decode(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP).getBytes(StandardCharsets.US_ASCII);
    }
}
