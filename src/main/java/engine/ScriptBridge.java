/*
 * Connects a script runtime to the engine. callFunction takes a function name and its argument
 * values and dispatches on the name's hash code. Each case either queues renderer commands, calls
 * into the GameCore host and other engine services, or writes into the one shared result value
 * that it returns. Private helpers turn the host's fetched content into nested script lists from
 * JSON or XML, decode it as text, or unzip it to disk. drawCustom dispatches custom render
 * commands by the hash of their ref string. The lifecycle methods manage the single ScriptContext
 * in runtime, which callScript and the sort comparator need to be alive.
 */
package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import ext.Matrix;
import ext.Vector3;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class ScriptBridge {
    /**
     * One value object is reused as the return of every callFunction case that produces a result.
     * Each call overwrites it, so a caller must copy or consume it before making the next call.
     */
    protected engine.detail.ScriptValue result = new engine.detail.ScriptValue();
    /**
     * The script context that callScript, pauseRuntime, resumeRuntime and stopRuntime act on. It
     * is null until startRuntime runs, and it is replaced when startRuntime runs again.
     */
    protected ScriptContext runtime;
    /**
     * The owning engine core, used for content buffers, screen scale, networking, state changes
     * and platform support views.
     */
    protected GameCore host;
    /**
     * A static list shared by every instance. When the map-values case is not asked for a fresh
     * list, it fills and returns this list, so a later call of that case overwrites what an
     * earlier one returned.
     */
    public static common.ObjectList sharedList = new common.ObjectList();
    /**
     * A static scratch list that the element-collection helpers and the timer-items case clear and
     * refill. The array they put in result is this same list, so it stays valid only until the
     * next such call.
     */
    public static common.ObjectList scratchList = new common.ObjectList();
    /**
     * A static scratch command stack that the scene fill calls write into before the stack is
     * converted into scratchList.
     */
    public static common.IntStack scratchCommands = new common.IntStack();
    /**
     * A static scratch vector that receives matrix scale, translation or rotation and projected
     * screen coordinates. It is overwritten by each case that uses it.
     */
    public static Vector3 scratchVector = new Vector3();

    public ScriptBridge(GameCore owner) {
        this.host = owner;
    }

    /**
     * Reads a bit field: it masks the word at the shifted mask, then shifts it back down. For
     * example, word 0xAB, shift 4 and mask 0xF give (0xAB & 0xF0) >> 4 = 0xA. The shift is
     * arithmetic, so a field that includes bit 31 comes back sign-extended.
     */
    private int getBits(int word, int shift, int mask) {
        return (word & (mask << shift)) >> shift;
    }

    /**
     * Clears the mask bits at the shift position and then ORs in bits shifted to the same place.
     * For example, word 0xAB, shift 4, mask 0xF and bits 0x3 give 0x0B | 0x30 = 0x3B. The bits
     * value is not masked first, so the caller must keep it within the mask width or neighbouring
     * bits change too.
     */
    private int setBits(int word, int shift, int mask, int bits) {
        return ((~(mask << shift)) & word) | (bits << shift);
    }

    /**
     * Converts a JSON array into a script array holding one value per element, in order. Nested
     * arrays and objects are converted by recursion. A JSON null becomes an empty ScriptValue, so
     * indexes still match the source positions.
     */
    private engine.detail.ScriptValue convertJsonArray(JsonArray arr) throws IOException {
        common.ObjectList out = new common.ObjectList();
        for (int i = 0; i < arr.size(); i++) {
            JsonElement elem = arr.get(i);
            // The four checks are independent, but a JsonElement is exactly one of primitive,
            // object, array or null, so exactly one branch adds an entry for each element.
            if (elem.isJsonPrimitive()) {
                out.add(convertJsonPrimitive(elem.getAsJsonPrimitive()));
            }
            if (elem.isJsonObject()) {
                out.add(convertJsonObject(elem.getAsJsonObject()));
            }
            if (elem.isJsonArray()) {
                out.add(convertJsonArray(elem.getAsJsonArray()));
            }
            if (elem.isJsonNull()) {
                out.add(new engine.detail.ScriptValue());
            }
        }
        return new engine.detail.ScriptValue(out);
    }

    /**
     * Converts a JSON object into a list of two-element pair lists, [key, value], in the order the
     * entry set yields them. For example, {"a":1,"b":[true]} becomes [["a",1],["b",[true]]]. Keys
     * are not indexed, so a lookup by key means scanning the pairs.
     */
    private engine.detail.ScriptValue convertJsonObject(JsonObject obj) throws IOException {
        Iterator<Map.Entry<String, JsonElement>> it = obj.entrySet().iterator();
        common.ObjectList outer = new common.ObjectList();
        while (it.hasNext()) {
            Map.Entry<String, JsonElement> entry = it.next();
            common.ObjectList pair = new common.ObjectList();
            pair.add(new engine.detail.ScriptValue(entry.getKey()));
            JsonElement value = entry.getValue();
            // As in the array conversion, exactly one of these branches matches, so every pair
            // ends up holding exactly two entries.
            if (value.isJsonPrimitive()) {
                pair.add(convertJsonPrimitive(value.getAsJsonPrimitive()));
            }
            if (value.isJsonObject()) {
                pair.add(convertJsonObject(value.getAsJsonObject()));
            }
            if (value.isJsonArray()) {
                pair.add(convertJsonArray(value.getAsJsonArray()));
            }
            if (value.isJsonNull()) {
                pair.add(new engine.detail.ScriptValue());
            }
            outer.add(new engine.detail.ScriptValue(pair));
        }
        return new engine.detail.ScriptValue(outer);
    }

    /**
     * Chooses the script type by checking boolean first, then number, then string. Numbers go
     * through getAsInt, so a script always receives a JSON number as an int. A primitive that
     * matches none of these becomes an empty value.
     */
    private engine.detail.ScriptValue convertJsonPrimitive(JsonPrimitive prim) throws IOException {
        return prim.isBoolean() ? new engine.detail.ScriptValue(prim.getAsBoolean()) : prim.isNumber() ? new engine.detail.ScriptValue(prim.getAsInt()) : prim.isString() ? new engine.detail.ScriptValue(prim.getAsString()) : new engine.detail.ScriptValue();
    }

    /**
     * Converts an XML element into [name], [name, text] or [name, [child pairs...]]. For example,
     * <a><b>x</b><c/></a> becomes ["a", [["b","x"], ["c"]]]. An element with child elements keeps
     * only those children, and any text mixed in beside them is not kept.
     */
    private engine.detail.ScriptValue convertXmlElement(Element elem) {
        common.ObjectList pair = new common.ObjectList();
        pair.add(new engine.detail.ScriptValue(elem.getName()));
        List<Element> children = elem.elements();
        if (children.size() == 0) {
            // A leaf without content, such as <c/>, gives a one-entry pair. Callers must not
            // assume an index-1 entry is present.
            if (elem.hasContent()) {
                pair.add(new engine.detail.ScriptValue(elem.getText()));
            }
        } else {
            common.ObjectList inner = new common.ObjectList();
            for (int i = 0; i < children.size(); i++) {
                inner.add(convertXmlElement(children.get(i)));
            }
            pair.add(new engine.detail.ScriptValue(inner));
        }
        return new engine.detail.ScriptValue(pair);
    }

    /**
     * Writes the three components of v, each rounded to an int, into out starting at offset. First
     * it pads out with empty values until it is long enough. For example, an empty list and offset
     * 2 get five entries, and indexes 2 to 4 receive x, y and z.
     */
    private void writeVector(Vector3 v, common.ObjectList out, int offset) {
        while (out.size() < offset + 3) {
            out.add(new engine.detail.ScriptValue());
        }
        ((engine.detail.ScriptValue) out.get(offset + 0)).setNumber(Math.round(v.x));
        ((engine.detail.ScriptValue) out.get(offset + 1)).setNumber(Math.round(v.y));
        ((engine.detail.ScriptValue) out.get(offset + 2)).setNumber(Math.round(v.z));
    }

    /**
     * Clears the shared scratch buffers, lets the scene fill command ints for one frame, and
     * places them in result as a value list. A negative step means the scene's current frame is
     * used. A negative loopLen means the scene's current time is used and looping is off.
     * Otherwise loopLen is scaled by 100 and looping is on, so loopLen 3 passes 300. If nothing
     * was filled, result is set to null instead of an empty array.
     */
    private void collectElements(extend.SceneObject scene, int step, int loopLen) {
        common.IntStack stack = scratchCommands;
        common.ObjectList out = scratchList;
        stack.clear();
        out.clear();
        scene.fillLooped(stack, step < 0 ? scene.frame : step, loopLen < 0 ? scene.time : loopLen * 100, loopLen >= 0);
        if (stack.size() > 0) {
            common.BufferUtil.toValueList(stack, out);
            this.result.setArray(out);
        } else {
            this.result.setNull();
        }
    }

    /**
     * Does the same as collectElements but calls the scene's fill with no looping flag. The
     * negative-argument defaults and the ×100 scaling of loopLen are the same.
     */
    private void collectElementsSimple(extend.SceneObject scene, int step, int loopLen) {
        common.IntStack stack = scratchCommands;
        common.ObjectList out = scratchList;
        stack.clear();
        out.clear();
        scene.fill(stack, step < 0 ? scene.frame : step, loopLen < 0 ? scene.time : loopLen * 100);
        if (stack.size() > 0) {
            common.BufferUtil.toValueList(stack, out);
            this.result.setArray(out);
        } else {
            this.result.setNull();
        }
    }

    /**
     * Escapes regex metacharacters so the script's separator is matched literally by split and
     * replaceAll.
     */
    private String escapeRegex(String input) {
        // Every backslash, pipe, bracket, brace, comma, dot, plus, minus, dollar, star, question
        // mark and caret gets a backslash before it. For example, "a.b" becomes "a\.b", so split
        // on "." breaks "x.y" into "x" and "y" instead of matching every character. The same
        // escaping is applied to replaceAll's replacement text, where a backslash makes the next
        // character literal, so a "$" there stays a literal dollar sign.
        return input.replaceAll("([\\\\|\\(\\)\\{\\}\\,\\.\\+\\-\\$\\[\\]\\*\\?\\^])", "\\\\$1");
    }

    /**
     * Reads the whole host content buffer in the given encoding as a single JSON object and
     * converts it into the nested pair-list form. Any failure, including a top-level JSON array,
     * is printed to standard output, and the method returns null. The result case then assigns
     * that null.
     */
    private engine.detail.ScriptValue parseJson(String enc) {
        engine.detail.ScriptValue scriptValue = null;
        try {
            Gson gson = new Gson();
            JsonObject root = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(host.getContent()), enc), JsonObject.class);
            scriptValue = convertJsonObject(root);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        return scriptValue;
    }

    /**
     * Parses the host content buffer as XML in the given encoding and returns only the root's
     * converted children. The root name is dropped. For example, <r><a>1</a></r> gives
     * [["a","1"]]. This assumes the root has child elements. Any exception along the way is
     * printed, and null is returned.
     */
    private engine.detail.ScriptValue parseXml(String enc) {
        engine.detail.ScriptValue scriptValue = null;
        try {
            InputSource source = new InputSource(new ByteArrayInputStream(host.getContent()));
            source.setEncoding(enc);
            SAXReader reader = new SAXReader();
            // Turns off external general and parameter entity resolution before reading. A parser
            // that rejects these features is still used, with its defaults.
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // the parser does not support these features
            }
            Document doc = reader.read(source);
            Element root = doc.getRootElement();
            engine.detail.ScriptValue ret = convertXmlElement(root);
            common.ObjectList pair = ret.getArray();
            // Index 1 of the root pair holds the children list only when the root has child
            // elements. Other shapes end in the exception path, which returns null.
            common.ObjectList body = ((engine.detail.ScriptValue) pair.get(1)).getArray();
            scriptValue = new engine.detail.ScriptValue(body);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        return scriptValue;
    }

    /**
     * Writes the fetched content to a fixed temporary zip name, then unzips it into path. It
     * returns true on success and false after printing any failure. The finally block deletes the
     * temporary file in both cases, even after a return inside the try.
     */
    private boolean extractDownload(String path) {
        try {
            try {
                AdaResource.setFileContent("download.zip", host.getContent(), false);
                common.BufferUtil.unzip("download.zip", path);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
                return false;
            }
        } finally {
            AdaResource.deleteFile("download.zip");
        }
    }

    /**
     * Decodes the whole host content buffer with the named charset. It returns null after printing
     * the exception if decoding fails, for example on an unknown charset name.
     */
    private String decodeText(String charset) {
        try {
            return new String(host.getContent(), charset);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            return null;
        }
    }

    /**
     * Dispatches a script function by the hash of its name. Returns the shared result
     * value, or null for functions without a result.
     */
    public engine.detail.ScriptValue callFunction(ScriptContext ctx, String fn, engine.detail.ScriptValue[] p) {
        // Only the name's hash code is compared, never the string itself. Cases that break fall
        // through to the final return null, and cases that return give back the shared result.
        // Names with no matching case go to the default branch.
        switch (fn.hashCode()) {
            case -2103450959:
                // Queues a named custom object command with six script arguments and zeros in the
                // remaining two slots. The renderer keeps it and later hands it to drawCustom.
                Renderer.queueObject("fillRange", p[0].getObject(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber(), p[4].getNumber(), p[5].getNumber(), 0, 0);
                break;
            case -2090648763:
                // The second argument is the start index and the third is a length, so ("hello",
                // 1, 3) returns "ell". An end past the string length makes substring throw.
                this.result.setString(p[0].getString().substring(p[1].getNumber(), p[1].getNumber() + p[2].getNumber()));
                return this.result;
            case -2078359409:
                try {
                    // Decodes percent-encoding as UTF-8. On a malformed sequence the result
                    // becomes null instead of the exception reaching the script.
                    this.result.setString(URLDecoder.decode(p[0].getString(), "UTF-8"));
                } catch (Exception ex) {
                    this.result.setNull();
                }
                return this.result;
            case -2055969700:
                this.result.setObject(new extend.ModelObject(p[0].getString(), p[1].getNumber()));
                return this.result;
            case -2055444833:
                Renderer.queueStopMask();
                break;
            case -2055247305:
                common.BufferUtil.seedRandom(p[0].getNumber());
                break;
            case -2055247304:
                common.BufferUtil.seedRandomAndSkip(p[0].getNumber(), p[1].getNumber());
                break;
            case -2001811379: {
                // The separator is escaped so it matches literally. For example, ("a|b||c", "|")
                // gives ["a","b","","c"]. Java's split drops trailing empty strings, so "a,b,"
                // split on "," has two entries, not three.
                String[] parts = p[0].getString().split(escapeRegex(p[1].getString()));
                common.ObjectList list = new common.ObjectList(parts.length + 1);
                for (int i = 0; i < parts.length; i++) {
                    list.add(new engine.detail.ScriptValue(parts[i]));
                }
                this.result.setArray(list);
                return this.result;
            }
            case -1990479772:
                Renderer.queueBillboard(p[0].isTrueValue(), p[1].isTrueValue());
                break;
            case -1980250942:
                Renderer.queueStartMask();
                break;
            case -1966667477:
                this.result.setNumber(common.BufferUtil.nextRandom(p[0].getNumber()));
                return this.result;
            case -1966667476:
                this.result.setNumber(common.BufferUtil.nextRandomBetween(p[0].getNumber(), p[1].getNumber()));
                return this.result;
            case -1934672952: {
                // Queues the timer for drawing at 0,0 and then returns the number that advancing
                // it gives. advance is told whether the calling context is the next one to run.
                extend.Timer timer = (extend.Timer) p[0].getObject();
                Renderer.queueTimer(timer, 0, 0);
                this.result.setNumber(timer.advance(ctx.isNextToRun()));
                return this.result;
            }
            case -1934672950: {
                extend.Timer timer = (extend.Timer) p[0].getObject();
                Renderer.queueTimer(timer, p[1].getNumber(), p[2].getNumber());
                this.result.setNumber(timer.advance(ctx.isNextToRun()));
                return this.result;
            }
            case -1927375778:
                // Passes an odd slot, index*2+1, together with the name. The sibling case below
                // passes the even slot, index*2, so each script index maps to two distinct
                // renderer slots.
                Renderer.selectSpace((p[0].getNumber() * 2) + 1, p[1].getString());
                break;
            case -1921341406:
                // Flushes host states with false as the only argument.
                this.host.flushStates(false);
                break;
            case -1905666138:
                MusicPlayer.playMusic(p[0].getString(), true);
                break;
            case -1905666137:
                MusicPlayer.playMusic(p[0].getString(), p[1].isTrueValue());
                break;
            // Replaces the bundle's items with the script array passed as the second argument.
            case -1873562991:
                ((extend.Bundle) p[0].getObject()).setItems(p[1].getArray());
                break;
            case -1846236208:
                extend.Timer.reset();
                break;
            case -1840651903:
                Renderer.queueTranslate(p[0].getNumber(), p[1].getNumber(), 0, true);
                break;
            case -1840651902:
                Renderer.queueTranslate(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), true);
                break;
            case -1794594775:
                Renderer.queuePolyline(p[0].getArray(), true);
                break;
            case -1759097887:
                Renderer.queueRect(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber(), true);
                break;
            case -1746358411:
                // Divides the last gesture X by the host scale and rounds it, which converts it
                // into the script's coordinate space. The raw-coordinate case further down returns
                // the value unscaled.
                this.result.setNumber(Math.round(GestureQueue.getLastX() / this.host.getScale()));
                return this.result;
            case -1746357450:
                // Divides the last gesture Y by the screen ratio, not by the scale used for X, and
                // rounds the result.
                this.result.setNumber(Math.round(GestureQueue.getLastY() / this.host.getScreenRatio()));
                return this.result;
            case -1740089500:
                ((extend.Timer) p[0].getObject()).setItem(p[1].getString(), p[2].getNumber());
                break;
            case -1706595569:
                this.host.support.showWebView(p[0].getString(), p[1].getString());
                break;
            // A type code of 0 in the second argument is passed on as null, clearing the config.
            // Any other value is cast to an object list.
            case -1700757820:
                ((extend.SceneObject) p[0].getObject()).setConfig(p[1].getType() == 0 ? null : (common.ObjectList) p[1].getObject());
                break;
            case -1590243855:
                AdaResource.useLanguage(p[0].getString());
                break;
            case -1560965522:
                Renderer.selectSpace((p[0].getNumber() * 2) + 0, p[1].getString());
                break;
            case -1554351113:
                extend.NavMesh.loadMesh(p[0].getString());
                break;
            case -1545521604: {
                extend.SceneObject scene = (extend.SceneObject) p[0].getObject();
                // Returns the boolean from the scene's update without rendering it. The
                // render-and-update cases further down draw first.
                this.result.setBoolean(scene.update());
                return this.result;
            }
            case -1538362817:
                Renderer.captureMatrix();
                break;
            case -1478424481:
                this.result.setObject(new extend.CompositeSprite(p[0].getString(), p[1].getNumber()));
                return this.result;
            case -1469125751:
                Renderer.queueAddBlend(p[1].isTrueValue());
                break;
            case -1454060139:
                this.result.setNumber(this.host.getContentSize());
                return this.result;
            // Returns the support view's data with every "$" replaced by "#" and every newline
            // replaced by the two characters "/n". It returns null when no data is available. The
            // input-view case does the reverse mapping of "/n" and "/N".
            case -1393179633: {
                String data = this.host.support.getViewData();
                if (data == null) {
                    this.result.setNull();
                } else {
                    this.result.setString(data.replaceAll("\\$", "#").replaceAll("\n", "/n"));
                }
                return this.result;
            }
            case -1378018409:
                // Uses the current camera to turn a three-component point into a new object, which
                // becomes the result. The inverse mapping is done in the case that calls mapPoint.
                this.result.setObject(common.BufferUtil.unmapPoint(Renderer.currentCamera(), p[0].getNumber(), p[1].getNumber(), p[2].getNumber()));
                return this.result;
            case -1358282018:
                this.host.support.hideInputView();
                break;
            // Reads the matrix scale into the shared vector and multiplies it by 100 before
            // writing it into the caller's array. A scale of 1.5 is therefore stored as 150.
            case -1347213752:
                ((Matrix) p[0].getObject()).getScale(scratchVector);
                scratchVector.mult(100.0f);
                // The second argument is dereferenced, so the vector is written into the array the
                // script variable points to, which grows if needed.
                writeVector(scratchVector, p[1].deref().getArray(), p[2].getNumber());
                break;
            case -1320569657:
                extend.DataStore.remove(p[0].getString());
                break;
            case -1249449123:
                Renderer.queueRotate(p[0].getNumber(), 0, 0, 1, false);
                break;
            case -1249449120:
                Renderer.queueRotate(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber(), false);
                break;
            case -1233137423:
                this.result.setNumber(this.host.getGravityX());
                return this.result;
            case -1233136462:
                this.result.setNumber(this.host.getGravityY());
                return this.result;
            case -1233135501:
                this.result.setNumber(this.host.getGravityZ());
                return this.result;
            case -1232834732:
                // Sends a request with three numbers and the raw fourth value. The result is the
                // boolean the host returns.
                this.result.setBoolean(this.host.sendRequest(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), p[3]));
                return this.result;
            case -1225625973:
                Renderer.queueTranslate(p[0].getNumber(), p[1].getNumber(), 0, false);
                break;
            case -1225625972:
                Renderer.queueTranslate(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), false);
                break;
            case -1223786435: {
                // Looks up a host property by key. A missing key gives a null result instead of an
                // empty string.
                String property = getHostString(p[0].getString());
                if (property != null) {
                    this.result.setString(property);
                } else {
                    this.result.setNull();
                }
                return this.result;
            }
            case -1220648455:
                this.host.setInputEnabled(p[0].isTrueValue());
                break;
            case -1172673532:
                this.result.setObject(new common.ChainedHashMap(p[0].getNumber()));
                return this.result;
            // Performs a full engine reload. It advances the frame counter, resets renderer state,
            // skips the next two buffer swaps, stops music, clears every asset, table and script
            // cache, and clears video memory. Only then does it ask the host to reload, so nothing
            // cached from before survives into the reloaded state.
            case -1163155950:
                GameCore.incrementFrame();
                Renderer.resetState();
                this.host.context.skipSwap(2);
                Animation.clearCache();
                Composite.clearCache();
                Module.clearCache();
                MusicPlayer.stopAll();
                ParticleEmitter.flushCache();
                ItemTable.clearCache();
                ScriptContext.clearCache();
                engine.detail.VideoMemory.clear();
                this.host.reload();
                break;
            case -1146323782:
                Renderer.queueLight((extend.Light) p[0].getObject(), 0, 0, 0);
                break;
            case -1146323779:
                Renderer.queueLight((extend.Light) p[0].getObject(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber());
                break;
            case -1142564935:
                AdaResource.deleteFile(p[0].getString());
                break;
            case -1135134035:
                // The raw second value is passed, not a string or number. This overload takes six
                // arguments, while the next one takes nine, with the raw value as the third.
                this.result.setObject(new extend.TextBlock(p[0].getString(), p[1], p[2].getNumber(), p[3].getNumber(), p[4].getNumber(), p[5].getNumber()));
                return this.result;
            case -1135134032:
                this.result.setObject(new extend.TextBlock(p[0].getString(), p[1].getString(), p[2], p[3].getNumber(), p[4].getNumber(), p[5].getNumber(), p[6].getNumber(), p[7].getNumber(), p[8].getNumber()));
                return this.result;
            case -1042738811:
                // Queues a mask of -1 by -1 at the origin. The other mask case passes four
                // explicit script values.
                Renderer.queueMask(0, 0, -1, -1);
                break;
            case -1004558794:
                this.host.support.showVideoView(p[0].getString(), p[1].isTrueValue());
                break;
            case -991651026:
                // The content-consuming cases all read the host's current content buffer in UTF-8.
                // On failure they leave a null result.
                this.result.setString(decodeText("UTF-8"));
                return this.result;
            case -988292331:
                this.result.assign(parseXml("UTF-8"));
                return this.result;
            // Unzips into the given directory and returns true or false instead of throwing.
            case -986560608:
                this.result.setBoolean(extractDownload(p[0].getString()));
                return this.result;
            case -967483636:
                this.result.assign(parseJson("UTF-8"));
                return this.result;
            case -950088683:
                this.result.setObject(new extend.AnimatedSprite(p[0].getString()));
                return this.result;
            case -943415345:
                Renderer.queueNavMeshMatrices();
                break;
            case -937950537:
                try {
                    // Percent-encodes as UTF-8, following form encoding, so spaces become "+".
                    // Failure gives a null result.
                    this.result.setString(URLEncoder.encode(p[0].getString(), "UTF-8"));
                } catch (Exception ex) {
                    this.result.setNull();
                }
                return this.result;
            case -933553187:
                // The last two arguments are multiplied by 1000 before they reach the host, so a
                // script value of 5 becomes 5000.
                this.host.connect(p[0].getString(), p[1].getNumber(), p[2].getNumber() * 1000, p[3].getNumber() * 1000);
                break;
            case -903520643:
                ((extend.SceneObject) p[0].getObject()).setTime(p[1].getNumber() * 100);
                break;
            case -897212306:
                // Loads the named animation now and queues it with one numeric argument for the
                // renderer to preload.
                Renderer.queueObject("preloadAnimation", Animation.load(p[0].getString()), p[1].getNumber(), 0, 0, 0, 0, 0, 0);
                break;
            case -894746414:
                // Returns the integer square root by rounding. For example, 10 gives round(3.162)
                // = 3. A negative input gives NaN, which Math.round turns into 0.
                this.result.setNumber(Math.round((float) Math.sqrt(p[0].getNumber())));
                return this.result;
            case -891845361:
                // Uses a fixed third axis factor of 25600 for this non-flagged scale. The flagged
                // scale case further down uses 100 instead.
                Renderer.queueScaleAxes(p[0].getNumber(), p[1].getNumber(), 25600, false);
                break;
            case -891845360:
                Renderer.queueScaleAxes(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), false);
                break;
            case -863633313:
                this.result.setBoolean(extend.DataStore.save());
                return this.result;
            case -831972148:
                Renderer.setClearColor(p[0].getNumber(), p[1].getNumber(), p[2].getNumber());
                break;
            case -816500179: {
                extend.SceneObject scene = (extend.SceneObject) p[0].getObject();
                this.result.setNumber(scene.getFrame());
                return this.result;
            }
            case -816175512:
                this.host.support.hideWebView();
                break;
            case -807672899:
                // Searches for the second string starting at the given index. It returns -1 when
                // the string is not found.
                this.result.setNumber(p[0].getString().indexOf(p[1].getString(), p[2].getNumber()));
                return this.result;
            case -804281613:
                this.result.setNumber(common.BufferUtil.counter());
                return this.result;
            case -799101026:
                Renderer.currentCamera().setFov(p[0].getNumber());
                break;
            case -788613009:
                try {
                    // Decodes base64 and builds a String with the platform default charset, not a
                    // named one. Any decode error gives a null result.
                    this.result.setString(new String(common.Base64.decode(p[0].getString())));
                } catch (Exception ex) {
                    this.result.setNull();
                }
                return this.result;
            case -785566502:
                extend.Timer.setPressedImage(p[0].getString(), p[1].getNumber());
                break;
            case -764115704:
                ((extend.Timer) p[0].getObject()).setEnabled(!p[1].isTrueValue());
                break;
            case -749990975:
                ((common.ChainedHashMap) p[0].getObject()).clear();
                break;
            case -719616053:
                Renderer.queueName(p[0].getString());
                break;
            case -705675979:
                Renderer.queueFog(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber());
                break;
            case -693133939: {
                // Captures the current runtime's three sizes before the engine state is reset. The
                // runtime is started again under the new script with those same sizes.
                int[] sizes = this.runtime.getSizes();
                GameCore.incrementFrame();
                Renderer.resetState();
                this.host.context.skipSwap(2);
                this.host.setInputEnabled(true);
                this.host.getState().startRuntime(p[0].getString(), sizes[0], sizes[1], sizes[2]);
                break;
            }
            case -692565051: {
                // atan2 takes the first argument as y and the second as x. The angle is returned
                // in 1/256-degree units. For example, (1, 1) is 45 degrees, which gives 45*256 =
                // 11520.
                double angle = Math.atan2(p[0].getNumber(), p[1].getNumber());
                this.result.setNumber(Math.round((float) (Math.toDegrees(angle) * 256.0d)));
                return this.result;
            }
            case -663360961:
                // The first argument is a table index that tableNameOf maps to a name. The second
                // variant also passes the dereferenced array that the script's variable points to.
                this.result.assign(ItemTable.loadItemSimple(ItemTable.tableNameOf(p[0].getNumber()), p[1].getNumber(), p[2].isTrueValue()));
                return this.result;
            case -663360960:
                this.result.assign(ItemTable.loadItem(ItemTable.tableNameOf(p[0].getNumber()), p[1].getNumber(), p[2].deref().getArray(), p[3].isTrueValue()));
                return this.result;
            case -546811362:
                ((extend.SceneObject) p[0].getObject()).setNeedsUpdate(p[1].isTrueValue());
                break;
            case -463879139:
                this.result.setBoolean(extend.NavMesh.contains(p[0].getNumber(), p[1].getNumber()));
                return this.result;
            case -455417496: {
                // Escapes both the search text and the replacement, so both are taken literally.
                // For example, replacing "." with "$" in "a.b" gives "a$b", not a regex group
                // reference.
                String target = escapeRegex(p[1].getString());
                String replace = escapeRegex(p[2].getString());
                this.result.setString(p[0].getString().replaceAll(target, replace));
                return this.result;
            }
            case -453520785:
                // getTranslation fills the shared vector and returns it, and that vector is what
                // writeVector stores. Unlike the scale case, it is not multiplied by 100.
                writeVector(((Matrix) p[0].getObject()).getTranslation(scratchVector), p[1].deref().getArray(), p[2].getNumber());
                break;
            case -381918848:
                Renderer.queueRect(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber(), false);
                break;
            case -371987544:
                writeVector(((Matrix) p[0].getObject()).getRotation(scratchVector), p[1].deref().getArray(), p[2].getNumber());
                break;
            case -371755118:
                // The no-argument palette case uses palette entry 1.
                Renderer.queuePaletteColor(1);
                break;
            case -371755117:
                Renderer.queuePaletteColor(p[0].getNumber());
                break;
            case -371755115:
                Renderer.queueColor(p[0].getNumber(), p[1].getNumber(), p[2].getNumber());
                break;
            case -342368482: {
                extend.SpriteRef sprite = (extend.SpriteRef) p[0].getObject();
                // Draws text with the sprite's image and its style at the given position, with a
                // fifth argument passed through as well.
                Renderer.queueImageText(sprite.image(), p[1].getString(), sprite.style, p[2].getNumber(), p[3].getNumber(), p[4].getNumber());
                break;
            }
            case -318620366:
                this.host.startDownload(p[0].getString());
                break;
            case -299064051:
                Renderer.queueLine(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber());
                break;
            case -295214299:
                Renderer.resetState();
                // Resets renderer state, calls the named script function with no arguments, and
                // then forces a repaint so the function's drawing is shown at once. Without a live
                // runtime, callScript throws.
                callScript(p[0].getString(), null);
                this.host.context.forcePaint();
                break;
            case -277064392:
                Renderer.queueDefineMask();
                break;
            case -247726135:
                this.result.setNumber(ItemTable.countItems(ItemTable.tableNameOf(p[0].getNumber())));
                return this.result;
            case -210896415:
                // Skips four buffer swaps, not two as the state-change cases do, before asking the
                // host to exit.
                this.host.context.skipSwap(4);
                this.host.exitApplication();
                break;
            case -185436287:
                this.result.setObject(new extend.Timer(p[0].getString(), p[1].getNumber()));
                return this.result;
            case -185436286:
                this.result.setObject(new extend.Timer(p[0].getNumber(), p[1].getNumber(), p[2].getNumber()));
                return this.result;
            case -169624391:
                // When projectVector returns false, the X stored in the shared vector is also
                // divided by the host scale before rounding. When it returns true, the value is
                // used as projected.
                if (!Renderer.projectVector(scratchVector))
                    scratchVector.x = scratchVector.x / this.host.getScale();
                this.result.setNumber(Math.round(scratchVector.x));
                return this.result;
            case -169623430:
                // When projectVector returns false, Y is divided by the screen ratio, which
                // matches how gesture Y is scaled.
                if (!Renderer.projectVector(scratchVector))
                    scratchVector.y = scratchVector.y / this.host.getScreenRatio();
                this.result.setNumber(Math.round(scratchVector.y));
                return this.result;
            case -136516174:
                // The sprite constructors differ only in their last three arguments. This one
                // fixes the second number at 0 and the flag at false. The others pass -1 with a
                // number and true, or -1 with a number and false.
                this.result.setObject(new extend.SpriteRef(p[0].getString(), p[1].getNumber(), 0, false));
                return this.result;
            case -73412601:
                ((extend.TextBlock) p[0].getObject()).attach(ctx, p[1].getNumber(), p[2].getNumber(), p[3].getNumber(), p[4].getNumber());
                break;
            case -61787980:
                // Uses the scene's own frame and time, which is the -1 default path of
                // collectElements. The result is the shared scratch array, or null when nothing
                // was filled.
                collectElements((extend.SceneObject) p[0].getObject(), -1, -1);
                return this.result;
            case -61787978:
                collectElements((extend.SceneObject) p[0].getObject(), p[1].getNumber(), p[2].getNumber());
                return this.result;
            case -40305075:
                Renderer.queueRotate(p[0].getNumber(), 0, 0, 1, true);
                break;
            case -40305072:
                Renderer.queueRotate(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber(), true);
                break;
            case -9374001:
                this.host.support.hideVideoView();
                break;
            case 1437104:
                this.result.setNull();
                // The result is set to null first and stays null unless the pick succeeds. When it
                // does, exportPoints writes into the variable that the argument references and
                // returns a number that becomes the result.
                if (extend.NavMesh.pickAt(0.0f, 0.0f, 0.0f, false)) {
                    this.result.setNumber(extend.NavMesh.exportPoints(p[0].deref()));
                }
                return this.result;
            case 1437107:
                this.result.setNull();
                if (extend.NavMesh.pickAt(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), true)) {
                    this.result.setNumber(extend.NavMesh.exportPoints(p[3].deref()));
                }
                return this.result;
            case 1437109:
                // Runs the path search, then always exports points into the variable referenced by
                // the sixth argument. Unlike the pick cases, it never returns null.
                extend.NavMesh.findPath(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber(), p[4].getNumber());
                this.result.setNumber(extend.NavMesh.exportPoints(p[5].deref()));
                return this.result;
            case 47615854:
                // Upserts into the given list by name and value. The returned record object
                // becomes the result.
                this.result.setObject(engine.detail.ElementRecord.upsertByName((common.ObjectList) p[0].getObject(), p[1].getString(), p[2].getString()));
                return this.result;
            case 47615856:
                this.result.setObject(engine.detail.ElementRecord.upsert((common.ObjectList) p[0].getObject(), p[1].getString(), p[2].getNumber(), p[3].getString(), p[4].getNumber()));
                return this.result;
            case 69312342: {
                this.result.setNull();
                // Returns the current light's handle, or null when no light is current.
                extend.Light dir = extend.Light.current();
                if (dir != null) {
                    this.result.setNumber(dir.handle);
                }
                return this.result;
            }
            case 70773923:
                Renderer.queuePopMatrix();
                break;
            case 81078048: {
                extend.SceneObject scene = (extend.SceneObject) p[0].getObject();
                // Renders the scene at 0,0,0 and then updates it. The returned boolean comes from
                // update, so rendering always happens first. The overloads below pass two or three
                // coordinates.
                scene.render(ctx, 0, 0, 0);
                this.result.setBoolean(scene.update());
                return this.result;
            }
            case 81078050: {
                extend.SceneObject scene = (extend.SceneObject) p[0].getObject();
                scene.render(ctx, p[1].getNumber(), p[2].getNumber(), 0);
                this.result.setBoolean(scene.update());
                return this.result;
            }
            case 81078051: {
                extend.SceneObject scene = (extend.SceneObject) p[0].getObject();
                scene.render(ctx, p[1].getNumber(), p[2].getNumber(), p[3].getNumber());
                this.result.setBoolean(scene.update());
                return this.result;
            }
            case 94848889:
                // The input is in 1/256-degree units and the output is scaled by 256. For example,
                // 15360 is 60 degrees, whose cosine is 0.5, so the result is 128.
                this.result.setNumber(Math.round((float) (Math.cos(Math.toRadians(p[0].getNumber() * 0.00390625f)) * 256.0d)));
                return this.result;
            case 103696816:
                this.result.setObject(common.BufferUtil.parse(p[0].getString()));
                return this.result;
            case 109441674:
                // Uses the same fixed-point scaling as cosine. For example, 7680 is 30 degrees, so
                // the result is round(0.5*256) = 128.
                this.result.setNumber(Math.round((float) (Math.sin(Math.toRadians(p[0].getNumber() * 0.00390625f)) * 256.0d)));
                return this.result;
            case 123695623:
                Renderer.queueMask(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber());
                break;
            case 142479327:
                // Stores the raw second value under the key. The matching get case copies the
                // stored value into result with assign.
                extend.DataStore.put(p[0].getString(), p[1]);
                break;
            case 153060575:
                this.result.setBoolean(extend.DataStore.select(p[0].getString()));
                return this.result;
            case 157235680:
                this.host.requestDownload(p[0].getString(), false);
                break;
            case 186000466:
                common.BufferUtil.skipRandom(p[0].getNumber());
                break;
            case 188061737: {
                common.ObjectList list = p[0].getArray();
                // Sorts the whole list in place. Each comparison runs the named script function
                // through ScriptCallback, so the runtime must be alive for the whole sort.
                list.sort(0, list.size(), new ScriptCallback(p[1].getString()));
                break;
            }
            case 198845768:
                // Applies the composite sprite's settings to the current camera.
                Renderer.currentCamera().accept((extend.CompositeSprite) p[0].getObject());
                break;
            case 207089077:
                this.result.setNumber(common.BufferUtil.randomDraws());
                return this.result;
            case 212506438:
                Renderer.queueTextStyle(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber());
                break;
            case 246106838:
                // Returns the camera state as an array. The load case below takes a value of the
                // same kind back through Camera.load.
                this.result.setArray(Renderer.currentCamera().saveState());
                return this.result;
            case 263664210:
                AdaResource.clearDirectory(p[0].getString());
                break;
            case 271150167: {
                extend.SpriteRef sprite = (extend.SpriteRef) p[0].getObject();
                // The boolean third argument is passed to the renderer as 1 or 0.
                Renderer.queueImageNumber(sprite.image(), p[1].getNumber(), p[2].isTrueValue() ? 1 : 0, sprite.style, p[3].getNumber(), p[4].getNumber(), p[5].getNumber());
                break;
            }
            case 271926859: {
                extend.SceneObject scene = (extend.SceneObject) p[0].getObject();
                // Divides the scene duration by 100 and truncates it toward zero. For example,
                // 1250 gives 12.
                this.result.setNumber((int) (scene.getDuration() * 0.01f));
                return this.result;
            }
            case 305246605:
                collectElementsSimple((extend.SceneObject) p[0].getObject(), -1, -1);
                return this.result;
            case 305246607:
                collectElementsSimple((extend.SceneObject) p[0].getObject(), p[1].getNumber(), p[2].getNumber());
                return this.result;
            case 337213420:
                this.result.setNumber(GestureQueue.getLastX());
                return this.result;
            case 337214381:
                this.result.setNumber(GestureQueue.getLastY());
                return this.result;
            case 351795863:
                try {
                    // Encodes the string's UTF-8 bytes as base64. The false flag is passed to the
                    // encoder unchanged.
                    this.result.setString(new String(common.Base64.encode(p[0].getString().getBytes("UTF-8"), false)));
                } catch (Exception ex) {
                    this.result.setNull();
                }
                return this.result;
            case 357096402:
                this.result.assign(extend.DataStore.get(p[0].getString()));
                return this.result;
            case 376774597:
                Renderer.queueObject("drawNinePanel", p[0].getObject(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber(), p[4].getNumber(), p[5].getNumber(), 0, 0);
                break;
            case 378410111:
                this.result.setNumber(this.host.getReceiveSize());
                return this.result;
            case 378902920:
                Renderer.queuePolyline(p[0].getArray(), false);
                break;
            case 398655557:
                this.result.setNumber(GestureQueue.getState());
                return this.result;
            case 414138742:
                // Uses the same upsert as the name-based case but adds the dereferenced target
                // variable and two more strings. The index-based variant below adds these as well.
                this.result.setObject(engine.detail.ElementRecord.upsertByNameWithState((common.ObjectList) p[0].getObject(), p[1].getString(), p[2].getString(), p[3].deref(), p[4].getString(), p[5].getString()));
                return this.result;
            case 414138744:
                this.result.setObject(engine.detail.ElementRecord.upsertWithState((common.ObjectList) p[0].getObject(), p[1].getString(), p[2].getNumber(), p[3].getString(), p[4].getNumber(), p[5].deref(), p[6].getString(), p[7].getString()));
                return this.result;
            case 484543176:
                this.result.setBoolean(extend.DataStore.load());
                return this.result;
            case 488453731:
                this.result.setObject(new extend.SpriteRef(p[0].getString(), -1, p[1].getNumber(), true));
                return this.result;
            case 537897587:
                // The four Light overloads take two, four, five or seven numbers. The short forms
                // fill the middle three values with 0.0f.
                this.result.setObject(new extend.Light(p[0].getNumber(), 0.0f, 0.0f, 0.0f, p[1].getNumber()));
                return this.result;
            case 537897589:
                this.result.setObject(new extend.Light(p[0].getNumber(), 0.0f, 0.0f, 0.0f, p[1].getNumber(), p[2].getNumber(), p[3].getNumber()));
                return this.result;
            case 537897590:
                this.result.setObject(new extend.Light(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber(), p[4].getNumber()));
                return this.result;
            case 537897592:
                this.result.setObject(new extend.Light(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber(), p[4].getNumber(), p[5].getNumber(), p[6].getNumber()));
                return this.result;
            case 553317626:
                // Resets the frame and renderer, skips two swaps and re-enables input before the
                // host moves to its next state. This matches the preparation done before
                // startRuntime and changeState elsewhere.
                GameCore.incrementFrame();
                Renderer.resetState();
                this.host.context.skipSwap(2);
                this.host.setInputEnabled(true);
                this.host.nextState();
                break;
            case 620836352:
                try {
                    // Base64-decodes the first argument, applies the UTF-8 bytes of the second as
                    // a key, and decodes the output as UTF-8. Any failure gives a null result. The
                    // encoding case further down applies the key before base64 encoding.
                    byte[] decoded = common.Base64.decode(p[0].getString());
                    byte[] out = common.BufferUtil.applyKey(decoded, p[1].getString().getBytes("UTF-8"));
                    this.result.setString(new String(out, "UTF-8"));
                } catch (Exception ex) {
                    this.result.setNull();
                }
                return this.result;
            case 645343958:
                ((common.ChainedHashMap) p[0].getObject()).put(new engine.detail.ScriptValue(p[1]), new engine.detail.ScriptValue(p[2]));
                break;
            case 653557831:
                // Loads the named module and queues it for preload, with all numeric slots set to
                // zero.
                Renderer.queueObject("preloadModule", Module.load(p[0].getString()), 0, 0, 0, 0, 0, 0, 0);
                break;
            case 667238461:
                Renderer.queueTopRender(p[0].isTrueValue());
                break;
            case 681844558:
                this.result.setBoolean(openUrl(p[0].getString()));
                return this.result;
            case 699183305:
                ((extend.TextBlock) p[0].getObject()).setAffixes(p[1].deref(), p[2].getString(), p[3].getString());
                break;
            case 715737934:
                // Gives the gesture state only when the calling context is next to run and no
                // timer is current. Otherwise it gives 0, so a gesture is not reported while a
                // timer is active.
                if (ctx.isNextToRun() && extend.Timer.current() == null) {
                    this.result.setNumber(GestureQueue.getState());
                } else {
                    this.result.setNumber(0);
                }
                return this.result;
            // A type code of 0 clears the timer's items by passing null, as the scene config case
            // does.
            case 779566483:
                ((extend.Timer) p[0].getObject()).setItems(p[1].getType() == 0 ? null : (common.ObjectList) p[1].getObject());
                break;
            case 800425561:
                ((common.ChainedHashMap) p[0].getObject()).remove(p[1]);
                break;
            case 815830021:
                this.result.setBoolean(AdaResource.resourceIsExist(p[0].getString()));
                return this.result;
            case 846228218:
                this.host.requestDownload(p[0].getString(), true);
                break;
            case 849995957:
                // Stores the script name in settings before the state change, so the new state can
                // read it. It then resets and changes to the state named "Game".
                GameSettings.setString("sceneScript", p[0].getString());
                GameCore.incrementFrame();
                Renderer.resetState();
                this.host.context.skipSwap(2);
                this.host.setInputEnabled(true);
                this.host.changeState("Game", true);
                break;
            case 867433675:
                GameSettings.setColor(p[0].getNumber(), p[1].getNumber());
                break;
            case 881070873:
                shader.BaseShader.setEffectFile(p[0].getString());
                break;
            case 893353273:
                // Returns the number of entries in the map.
                this.result.setNumber(((common.ChainedHashMap) p[0].getObject()).size());
                return this.result;
            case 927922184: {
                extend.SceneObject scene = (extend.SceneObject) p[0].getObject();
                // Returns scene time divided by 100 and truncated. The raw getter further down
                // returns it unscaled.
                this.result.setNumber((int) (scene.getTime() * 0.01f));
                return this.result;
            }
            case 968341736:
                Renderer.queueString(p[0].getString(), 0, 0, p[1].getNumber());
                break;
            case 968341738:
                Renderer.queueString(p[0].getString(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber());
                break;
            case 992586869:
                this.result.setObject(common.BufferUtil.mapPoint(Renderer.currentCamera(), p[0].getNumber(), p[1].getNumber(), p[2].getNumber()));
                return this.result;
            case 1002926804: {
                // Builds a throwaway camera, applies the composite sprite to it, and returns its
                // saved state. The current camera is left untouched.
                extend.Camera cam = new extend.Camera();
                cam.accept((extend.CompositeSprite) p[0].getObject());
                this.result.setArray(cam.saveState());
                return this.result;
            }
            case 1037696393:
                Renderer.currentCamera().setClipPlanes(p[0].getNumber(), p[1].getNumber());
                break;
            case 1052606391:
                ((extend.SceneObject) p[0].getObject()).render(ctx, 0, 0, 0);
                break;
            case 1052606393:
                ((extend.SceneObject) p[0].getObject()).render(ctx, p[1].getNumber(), p[2].getNumber(), 0);
                break;
            case 1052606394:
                ((extend.SceneObject) p[0].getObject()).render(ctx, p[1].getNumber(), p[2].getNumber(), p[3].getNumber());
                break;
            case 1053982825: {
                extend.SpriteRef sprite = (extend.SpriteRef) p[0].getObject();
                // The draw cases either use the sprite's own index or an explicit one, and draw at
                // the origin or at an explicit position.
                Renderer.queueDraw(sprite.image(), sprite.index, 0, 0);
                break;
            }
            case 1053982826:
                Renderer.queueDraw(((extend.SpriteRef) p[0].getObject()).image(), p[1].getNumber(), 0, 0);
                break;
            case 1053982827: {
                extend.SpriteRef sprite = (extend.SpriteRef) p[0].getObject();
                Renderer.queueDraw(sprite.image(), sprite.index, p[1].getNumber(), p[2].getNumber());
                break;
            }
            case 1053982828:
                Renderer.queueDraw(((extend.SpriteRef) p[0].getObject()).image(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber());
                break;
            case 1101972379:
                this.result.setObject(new extend.SpriteRef(p[0].getString(), -1, p[1].getNumber(), false));
                return this.result;
            case 1136899400:
                Renderer.queueCenter(0, 0);
                break;
            case 1136899402: {
                // Converts a screen pixel position into a per-mille offset from screen center,
                // with Y pointing up. For example, ScreenW 800 and x 600 give (600-400)*1000/800 =
                // 250. With ScreenH 600, y 150 gives -((150-300)*1000/600) = 250.
                int hw = GameSettings.getInt("ScreenW");
                int hh = GameSettings.getInt("ScreenH");
                Renderer.queueCenter((p[0].getNumber() - hw / 2) * 1000 / hw, -((p[1].getNumber() - hh / 2) * 1000 / hh));
                break;
            }
            case 1156859363:
                Renderer.currentCamera().load(p[0]);
                break;
            case 1158881376:
                TextRenderer.init(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber());
                break;
            case 1169194103:
                Renderer.queueLayer(p[0].getNumber());
                break;
            case 1176175183:
                MusicPlayer.preload(p[0].getString(), p[1].isTrueValue());
                break;
            case 1218259637:
                this.host.setViewSize(p[0].getNumber(), p[1].getNumber());
                break;
            case 1218276405: {
                extend.SpriteRef sprite = (extend.SpriteRef) p[0].getObject();
                // The tile height and width cases read from the sprite's image, using either the
                // sprite's index or an explicit one.
                this.result.setNumber(sprite.image().getTileH(sprite.index));
                return this.result;
            }
            case 1218276406:
                this.result.setNumber(((extend.SpriteRef) p[0].getObject()).image().getTileH(p[1].getNumber()));
                return this.result;
            case 1218290820: {
                extend.SpriteRef sprite = (extend.SpriteRef) p[0].getObject();
                this.result.setNumber(sprite.image().getTileW(sprite.index));
                return this.result;
            }
            case 1218290821:
                this.result.setNumber(((extend.SpriteRef) p[0].getObject()).image().getTileW(p[1].getNumber()));
                return this.result;
            case 1232649432:
                // The no-argument shader case selects the shader named "default".
                Renderer.queueShader("default");
                break;
            case 1232649433:
                Renderer.queueShader(p[0].getString());
                break;
            case 1234737279:
                ((extend.SceneObject) p[0].getObject()).setTime(p[1].getNumber());
                break;
            case 1239390427:
                this.result.setNumber(GameCore.getFrameRate());
                return this.result;
            case 1268465838:
                // Copies the looked-up value into result. The lookup uses the raw argument as the
                // key.
                this.result.assign((engine.detail.ScriptValue) ((common.ChainedHashMap) p[0].getObject()).get(p[1]));
                return this.result;
            case 1343431209: {
                extend.TextBlock tb = (extend.TextBlock) p[0].getObject();
                this.result.setNumber(tb.getLineCount());
                return this.result;
            }
            case 1388460608:
                this.result.setNumber(setBits(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber()));
                return this.result;
            case 1392320946:
                Renderer.queueLightArgs(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber(), p[4].getNumber());
                break;
            case 1412580017:
                Renderer.queueObject("preloadComposite", Composite.acquire(p[0].getString()), p[1].getNumber(), 0, 0, 0, 0, 0, 0);
                break;
            case 1433735848:
                // Applies the text state with the given first value and -1 for the other three,
                // then measures the string and rounds the width. The code-measuring case below
                // sets state the same way.
                TextRenderer.getInstance().applyState(p[0].getNumber(), -1, -1, -1);
                this.result.setNumber(Math.round(TextRenderer.getInstance().measureText(p[1].getString())));
                return this.result;
            case 1442756237:
                extend.DataStore.delete();
                break;
            case 1443576061:
                Renderer.queueSpace(p[0].getString());
                break;
            case 1450650531:
                // The host writes directly into the shared result, which is then returned.
                this.host.handleMessage(this.result);
                return this.result;
            case 1532187900:
                this.result.setObject(new extend.Bundle(p[0].getString(), p[1].getNumber()));
                return this.result;
            case 1534176955:
                common.BufferUtil.restartRandom(p[0].getNumber());
                break;
            case 1539951093:
                // Integer-divides the free space by 1048576, giving whole mebibytes. For example,
                // 3,500,000 bytes gives 3.
                this.result.setNumber((int) (AdaResource.getFreeSpace() / 1048576L));
                return this.result;
            case 1562633074:
                MusicPlayer.setMusicVolume(p[0].getNumber());
                break;
            case 1581860384:
                Renderer.queueTextId(p[0].getNumber(), 0, 0, p[1].getNumber());
                break;
            case 1581860386:
                Renderer.queueTextId(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber());
                break;
            case 1583548528:
                TextRenderer.getInstance().applyState(p[0].getNumber(), -1, -1, -1);
                this.result.setNumber(Math.round(TextRenderer.getInstance().measureCode(p[1].getNumber())));
                return this.result;
            case 1601973143:
                MusicPlayer.stopMusic();
                break;
            case 1613773016:
                try {
                    // Applies the key to the text's UTF-8 bytes, then base64-encodes the output.
                    // This is the counterpart of the decoding case above. Any failure gives a null
                    // result.
                    byte[] textBytes = p[0].getString().getBytes("UTF-8");
                    byte[] keyBytes = p[1].getString().getBytes("UTF-8");
                    this.result.setString(common.Base64.encode(common.BufferUtil.applyKey(textBytes, keyBytes), false));
                } catch (Exception ex) {
                    this.result.setNull();
                }
                return this.result;
            case 1626490461:
                // Clears the gesture queue and pushes one gesture converted from script
                // coordinates to screen pixels, using scale for X and screen ratio for Y. It then
                // polls so the gesture is processed at once.
                GestureQueue.reset();
                GestureQueue.push(Math.round(p[0].getNumber() * this.host.getScale()), Math.round(p[1].getNumber() * this.host.getScreenRatio()), p[2].getNumber());
                GestureQueue.poll();
                break;
            case 1647024290: {
                extend.SceneObject scene = (extend.SceneObject) p[0].getObject();
                // Sets the frame, then returns the scene's duration unscaled. The fade variant
                // also passes a second value and returns the duration the same way.
                scene.setFrame(p[1].getNumber());
                this.result.setNumber(scene.getDuration());
                return this.result;
            }
            case 1647024291: {
                extend.SceneObject scene = (extend.SceneObject) p[0].getObject();
                scene.fadeToFrame(p[1].getNumber(), p[2].getNumber());
                this.result.setNumber(scene.getDuration());
                return this.result;
            }
            case 1655149287: {
                // In overlay mode the captured matrix is scaled by the inverse scale and screen
                // ratio. Its translation terms m03 and m13 are divided separately, so positions
                // come back in script coordinates. The matrix object itself becomes the result.
                Matrix mtx = Renderer.getCapturedMatrix();
                if (Renderer.isOverlay()) {
                    float sc = 1.0f / this.host.getScale();
                    float sr = 1.0f / this.host.getScreenRatio();
                    mtx.scale(sc, sr, 1.0f);
                    mtx.m03 *= sc;
                    mtx.m13 *= sr;
                }
                this.result.setObject(mtx);
                return this.result;
            }
            case 1675413508:
                // Loads the named image and queues it for preparation, with every numeric slot set
                // to zero.
                Renderer.queueObject("preloadImage", CachedImage.load(p[0].getString()), 0, 0, 0, 0, 0, 0, 0);
                break;
            case 1681701536:
                MusicPlayer.setEffectVolume(p[0].getNumber());
                break;
            case 1688160214: {
                String data = this.host.support.getViewData();
                if (data == null) {
                    this.result.setNull();
                } else {
                    // Returns the view data unchanged. The earlier view-data case rewrites "$" and
                    // newlines.
                    this.result.setString(data);
                }
                return this.result;
            }
            case 1704062009:
                this.host.resetConnection();
                break;
            case 1714749573:
                MusicPlayer.stopEffect();
                break;
            case 1761278761:
                // Queues an arc with five values. The boolean flag is the only difference from the
                // arc case further down.
                Renderer.queueArc(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber(), p[4].getNumber(), true);
                break;
            case 1845660682: {
                extend.SceneObject scene = (extend.SceneObject) p[0].getObject();
                this.result.setNumber(scene.getTime());
                return this.result;
            }
            case 1878694584:
                MusicPlayer.playEffect(p[0].getString());
                break;
            case 1882134131:
                AdaResource.usePatch(p[0].isTrueValue());
                // Turning the patch on also clears the script cache, so scripts are loaded again.
                // Turning it off leaves the cache as it is.
                if (p[0].isTrueValue()) {
                    ScriptContext.clearCache();
                }
                break;
            case 1910893181:
                // Uses a fixed third axis factor of 100 for this flagged scale. The non-flagged
                // case uses 25600.
                Renderer.queueScaleAxes(p[0].getNumber(), p[1].getNumber(), 100, true);
                break;
            case 1910893182:
                Renderer.queueScaleAxes(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), true);
                break;
            case 1931033070:
                GestureQueue.reset();
                break;
            case 1941500487:
                // Converts both "/N" and "/n" in the text to real newlines before showing the
                // input view. This reverses the "/n" that the escaped view-data case produces.
                this.host.support.showInputView(p[0].getString().replaceAll("/N|/n", "\n"), p[1].getString(), p[2].getNumber(), p[3].getNumber());
                break;
            case 1948522691:
                this.result.setString(MusicPlayer.getMusicName());
                return this.result;
            case 1949573067:
                this.result.setNumber(getBits(p[0].getNumber(), p[1].getNumber(), p[2].getNumber()));
                return this.result;
            case 1969938922:
                Renderer.queueArc(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber(), p[4].getNumber(), false);
                break;
            case 1984998774:
                Renderer.queueTextureOffset(p[0].getNumber(), p[1].getNumber());
                break;
            case 2006572433:
                this.host.cancelDownload();
                break;
            case 2013521639:
                // Pushes a frame rate of 100 three times. The one-argument form below pushes a
                // single given value.
                GameCore.pushFrameRate(100);
                GameCore.pushFrameRate(100);
                GameCore.pushFrameRate(100);
                break;
            case 2013521640:
                GameCore.pushFrameRate(p[0].getNumber());
                break;
            case 2036838439:
                Renderer.currentCamera().setLookAt(p[0].getNumber(), p[1].getNumber(), p[2].getNumber(), p[3].getNumber(), p[4].getNumber(), p[5].getNumber());
                break;
            case 2036994156:
                Renderer.queuePushMatrix();
                break;
            case 2039140921:
                this.host.download();
                break;
            case 2046125781: {
                common.ChainedHashMap map = (common.ChainedHashMap) p[0].getObject();
                // When the second argument is true, a new list is built, and the caller owns it.
                // Otherwise the static sharedList is cleared and reused, so a later call of this
                // case overwrites it.
                common.ObjectList outbuf = p[1].isTrueValue() ? new common.ObjectList() : sharedList;
                outbuf.clear();
                common.ChainedHashMap.EntryIterator it = map.values();
                while (it.hasNext()) {
                    outbuf.add(it.next());
                }
                this.result.setArray(outbuf);
                return this.result;
            }
            case 2058609991: {
                // Converts the timer's items into the shared scratchList, which is then returned
                // as the result, so it is only valid until the next scratch use.
                common.ObjectList holder = scratchList;
                holder.clear();
                common.BufferUtil.toValueList(((extend.Timer) p[0].getObject()).getItems(), holder);
                this.result.setArray(holder);
                return this.result;
            }
            case 2065786573:
                // The no-argument alpha case uses 100. The other alpha case passes the script's
                // value.
                Renderer.queueAlpha(100);
                break;
            case 2065786574:
                Renderer.queueAlpha(p[0].getNumber());
                break;
            default:
                // Names not handled here go to the platform support object, which may write into
                // result. If it declines as well, the call fails with engine error code 2 and the
                // function name.
                if (!this.host.support.invokeFunction(fn, p, this.result)) {
                    throw new EngineException(2, "Invalid function :" + fn);
                }
                return this.result;
        }
        return null;
    }

    /**
     * Runs a named script function with the given arguments through the live runtime. It throws
     * NullPointerException when no runtime has been started or the current one is no longer alive.
     */
    public final engine.detail.ScriptValue callScript(String path, engine.detail.ScriptValue[] p) {
        if (this.runtime == null || !this.runtime.isAlive()) {
            throw new NullPointerException();
        }
        return this.runtime.call(path, p);
    }

    public final String getHostString(String key) {
        return this.host.getProperty(key);
    }

    /**
     * Pauses only when a runtime exists and is not already paused, so repeated calls have no
     * further effect.
     */
    public final void pauseRuntime() {
        if (this.runtime != null && !this.runtime.isPaused()) {
            this.runtime.pause();
        }
    }

    /**
     * Executes custom render commands by the hash code of their ref string. It casts item.data to
     * whatever type that command expects. An unknown ref fails with engine error code 3 instead of
     * being skipped.
     */
    public void drawCustom(AdaEGL20 egl, engine.detail.RenderCommand item) {
        switch (item.ref.hashCode()) {
            case -1128444550:
                extend.SpriteRef sref = (extend.SpriteRef) item.data;
                // Draws the sprite's image tile at its own index, passing all five command
                // arguments through.
                CachedImage.drawTile(egl, sref.image(), sref.index, item.arg1, item.arg2, item.arg3, item.arg4, item.arg5);
                return;
            case -1062216066:
                ((Composite) item.data).preload(egl, item.arg1, null);
                return;
            case -987316338:
                CachedImage.drawNineSlice(egl, ((extend.SpriteRef) item.data).image(), item.arg1, item.arg2, item.arg3, item.arg4, item.arg5);
                return;
            case 1456047995:
                ((Animation) item.data).preload(egl, item.arg1, null);
                return;
            case 1579395282:
                ((CachedImage) item.data).prepare(egl);
                return;
            case 1833080277:
                ((Module) item.data).preload(egl);
                return;
            default:
                throw new EngineException(3, "Don't find customDraw: " + item.ref);
        }
    }

    /**
     * Disposes any live runtime before it is replaced. It then creates a new context bound to this
     * bridge with the given frame, stack and data sizes, and loads the script into it.
     */
    public final void startRuntime(String script, int frameCount, int stackSize, int dataSize) {
        if (this.runtime != null && this.runtime.isAlive()) {
            this.runtime.dispose();
        }
        this.runtime = ScriptContext.create(this, frameCount, stackSize, dataSize, false);
        this.runtime.load(script);
    }

    public final void resumeRuntime() {
        // Resumes only a runtime that exists and is paused, so calling this while running does
        // nothing.
        if (this.runtime != null && this.runtime.isPaused()) {
            this.runtime.resume();
        }
    }

    public final boolean openUrl(String url) {
        return this.host.openUrl(url);
    }

    /**
     * Disposes the runtime if it is alive but leaves the field set. Later callScript calls fail
     * because isAlive returns false.
     */
    public final void stopRuntime() {
        if (this.runtime != null && this.runtime.isAlive()) {
            this.runtime.dispose();
        }
    }

    /** Orders two values by calling a script function. */
    private class ScriptCallback implements common.Ordering {
        /**
         * The argument array is reused across comparisons, and each isBefore overwrites both
         * slots. The values set up in the constructor are replaced on the first comparison.
         */
        private engine.detail.ScriptValue[] args = new engine.detail.ScriptValue[2];
        private String name;

        public ScriptCallback(String name) {
            this.args[0] = new engine.detail.ScriptValue();
            this.args[1] = new engine.detail.ScriptValue();
            this.name = name;
        }

        @Override
        public boolean isBefore(Object a, Object b) {
            // Passes the two values being compared as the script function's arguments. A truthy
            // return means a sorts before b.
            this.args[0] = (engine.detail.ScriptValue) a;
            this.args[1] = (engine.detail.ScriptValue) b;
            return ScriptBridge.this.callScript(this.name, this.args).isTrueValue();
        }
    }
}
