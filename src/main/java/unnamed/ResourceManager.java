package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import core.Tinlet;

/**
 * Static resource manager. Loads typed resources (images, byte/short/int
 * arrays and packs) from bundled binary files, decompresses them and keeps
 * them in lookup tables indexed by resource ID. Also reads and writes
 * named RMS record stores.
 */
public final class ResourceManager
{
    /** Pack whose sub-resources are currently loaded (-1 = none). */
    private static int currentPack = -1;

    /** Resource widths. */
    private static short[] widths;
    /** Resource heights (or sub-resource count for packs). */
    private static short[] heights;
    /** Resource types with flag bits (0x40 = part of a pack, 0x80 = external file, bits 0-4 = type or pack ID). */
    private static short[] types;
    /** Resource object table indexed by resource ID. */
    private static Object[] resources;

    /** Maximum capacity of the resource arrays. */
    private static int resourceCapacity;
    /** Expected resource count from res.bin header. */
    private static int expectedCount;
    /** Count of dynamically added resources (IDs start at 124). */
    private static int addedCount;
    /** Number of resources loaded from the main resource files. */
    private static int loadedCount;

    /** Stream for the currently open resource file (res.bin or c{n}.bin). */
    private static DataInputStream resourceStream;
    /** Current chunk index being loaded (0=res.bin, 1+ = c{n}.bin). */
    private static int chunkIndex;
    /** Length of the current chunk (resource count). */
    private static int chunkLength;
    /** Position within the current chunk. */
    private static int chunkPos;
    /** Status of the last RMS operation. */
    private static int rmsStatus;
    /** RMS store names (set via setRmsNames()). */
    private static String[] rmsNames;
    /** Cached RMS record data (indexed by slot ID). */
    private static byte[][] rmsData;
    /** Bitmask of slots loaded from RMS into memory. */
    private static int rmsLoaded;
    /** Bitmask of slots whose data has been modified since last load. */
    private static int rmsDirty;
    /** Last resource ID accessed by getValueAt. */
    private static int lastId;
    /** Type of the cached last resource. */
    private static int lastType;
    /** Width of the cached last resource. */
    private static int lastWidth;
    /** Cached int array for the last accessed int-typed resource. */
    private static int[] intCache;
    /** Cached short array for the last accessed short-typed resource. */
    private static short[] shortCache;
    /** Cached byte array for the last accessed byte-typed resource. */
    private static byte[] byteCache;
    /** Width hint stored by setCachedSize(). */
    private static int cachedWidth;
    /** Height hint stored by setCachedSize(). */
    private static int cachedHeight;
    /** Temporary int array for varint decompression. */
    private static int[] decodeTemp;
    /** Glyph table (7 shorts per glyph). */
    private static short[] glyphTable;
    /** Resource ID of the glyph table. */
    private static int glyphTableId;

    static
    {
        // -1 forces the first getValueAt call to fill the cache.
        lastId = -1;
        // All decoders share this one-element out-parameter for varint results, so decoding calls
        // must not overlap.
        decodeTemp = new int[1];
        glyphTableId = -1;
    }

    /**
     * @return true once all base resources have been loaded
     */
    public static boolean isBootstrapped()
    {
        // True only once all 124 base entries of res.bin have been loaded.
        if (loadedCount <= 0 || loadedCount < 124) return false;
        return true;
    }

    /**
     * @return the RMS store names
     */
    public static String[] getRmsNames()
    {
        return rmsNames;
    }

    /**
     * @return true when saving to RMS is possible (the store names are set)
     */
    public static boolean canSave()
    {
        return rmsNames != null;
    }

    /**
     * Gets an image resource by ID. Auto-loads if not yet in memory.
     * @param id resource slot ID
     * @return the Image
     */
    public static final Image getImage(int id)
    {
        ensureLoaded(id);
        checkType(id, 1);
        return (Image)getResource(id);
    }

    /**
     * Creates an Image from raw bytes.
     * Wraps Image.createImage(byte[], int, int).
     * @param bytes encoded image data
     * @param id resource ID for error logging context
     * @return decoded Image, or null on decode failure
     */
    private static final Image decodeImage(byte[] bytes, int id)
    {
        Image image = null;
        try {
            // Any exception is caught and logged with the slot ID, and null is returned.
            image = Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            Log.info("RM.java - createImage");
            Log.info(e.getMessage() + " at " + id);
        }
        return image;
    }

    /**
     * Creates a blank Image.
     * @param width image width in pixels
     * @param height image height in pixels
     * @return blank Image
     */
    public static final Image createImage(int width, int height)
    {
        return Image.createImage(width, height);
    }

    /**
     * Adds a runtime-generated resource to the dynamic region.
     * Assigns a new resource ID at offset 124 and stores metadata.
     * @param data the resource data object
     * @param type resource type constant (1=image, 2=bytes, etc.)
     * @param width width hint
     * @param height height hint
     * @return the assigned resource ID (124+)
     */
    public static final int addResource(Object data, int type, int width, int height)
    {
        int localId = addedCount++;
        int extraStart = 124;
        // Past the last slot this only logs, and the array stores below then throw
        // ArrayIndexOutOfBoundsException. addedCount has already been incremented by then.
        if (localId + extraStart >= resources.length)
        {
            Log.info("E> RM.addResource(): Increase CoreFeatures.RM_MAX_DYNAMIC_RESOURCES");
        }
        int resourceId = localId + extraStart;
        resources[resourceId] = data;
        types[resourceId] = (short)type;
        widths[resourceId] = (short)width;
        heights[resourceId] = (short)height;
        return resourceId;
    }

    /**
     * Gets the type constant for a resource (bits 0-4 of types array).
     * Auto-loads the resource if needed.
     * @param id the resource slot ID
     * @return the type value (0-31) with the flag bits masked out
     */
    public static final int getType(int id)
    {
        ensureLoaded(id);
        // Masking drops the flag bits, so a pack member or an external resource reports its plain
        // type.
        return types[id] & 0x1F;
    }

    /**
     * Gets a byte array resource.
     * @param id resource slot ID
     * @return the byte array
     */
    public static final byte[] getBytes(int id)
    {
        ensureLoaded(id);
        checkType(id, 2);
        return (byte[])getResource(id);
    }

    /**
     * Gets a short array resource.
     * @param id resource slot ID
     * @return the short array
     */
    public static final short[] getShorts(int id)
    {
        ensureLoaded(id);
        checkType(id, 3);
        return (short[])getResource(id);
    }

    /**
     * Gets an int array resource.
     * @param id resource slot ID
     * @return the int array
     */
    public static final int[] getInts(int id)
    {
        ensureLoaded(id);
        checkType(id, 4);
        return (int[])getResource(id);
    }

    /**
     * @param id the resource slot ID
     * @return true if the resource data is currently in memory
     */
    public static final boolean isLoaded(int id)
    {
        if (id < 0) return false;
        // An ID at or past the array length throws ArrayIndexOutOfBoundsException instead of
        // returning false.
        if (resources != null && resources[id] != null) return true;
        return false;
    }

    /**
     * Gets a raw resource object. Loads external resources on demand.
     * @param id resource slot ID
     * @return the resource object
     */
    private static Object getResource(int id)
    {
        ensureLoaded(id);
        Object result = resources[id];
        // An external resource is loaded lazily from /r{id}.bin the first time its data is
        // requested. If that fails, null is logged and returned.
        if (result == null && (types[id] & 0x80) != 0)
        {
            String znext = getResFileName(id);
            loadExternal(znext, id);
            result = resources[id];
        }
        if (result == null)
        {
            Log.info("id: " + id + " is null");
        }
        return result;
    }

    /**
     * Stores a size hint; only updated when both width and height differ.
     * @param width width hint
     * @param height height hint
     */
    public static final void setCachedSize(int width, int height)
    {
        if (width != cachedWidth && height != cachedHeight)
        {
            cachedWidth = width;
            cachedHeight = height;
        }
    }

    /**
     * Ensures the resource (and its parent pack, if any) is loaded.
     * Unloads the previously loaded pack when switching packs.
     * @param id resource slot ID
     */
    private static void ensureLoaded(int id)
    {
        // bit 6 = part of a pack — if set, load the parent pack first
        if ((types[id] & 0x40) != 0)
        {
            // The low five bits of a pack member's type hold the slot of its pack index.
            int parentId = types[id] & 0x1F;
            short parentType = types[parentId];
            // currentPack is only switched when that slot holds a type 12 pack index, but the pack
            // file is loaded in either case.
            if (parentType == 12) // type 12: pack
            {
                if (currentPack >= 0)
                {
                    // Switching packs drops the current pack's sub-resources and resets their
                    // types to 0x40 | pack ID. A later access then finds bit 6 again and reloads
                    // that pack. The pack ID must fit in bits 0-4, so only slots 0-31 can act as
                    // packs. The current pack is dropped whenever a pack member still carries bit
                    // 6, even if it belongs to the same pack.
                    int n = currentPack;
                    short count = heights[n];
                    short[] subIds = (short[])resources[n];
                    for (int j = 0; j < count; j++)
                    {
                        short sid = subIds[j];
                        resources[sid] = null;
                        widths[sid] = 0;
                        heights[sid] = 0;
                        types[sid] = (byte)(0x40 | n);
                    }
                    // The getValueAt cache may point at one of the arrays just released.
                    lastId = -1;
                    System.gc();
                }
                currentPack = parentId;
            }
            // After this load the sub-resource types no longer carry bit 6, unless the pack file
            // stores it, so later lookups skip this branch until the pack is dropped again.
            loadPackFile(parentId);
        }
    }

    /**
     * Loads a pack index from stream and stores its sub-resource IDs.
     * @param in open DataInputStream for the pack file
     * @param z pack resource slot ID
     */
    private static final void loadPackIndex(DataInputStream in, int z)
    {
        try
        {
            int size = in.readUnsignedShort();
            short[] subIds = new short[size];
            readShorts(in, subIds);

            resources[z] = subIds;
            // A width of 1 lets the index be read as one column of heights[z] rows. The height
            // doubles as the sub-resource count that ensureLoaded iterates.
            widths[z] = 1;
            heights[z] = (short)size;
        }
        catch (IOException ioe)
        {
            Log.info("Error loading pack index: " + z + " - " + ioe.toString());
        }
    }

    /**
     * Loads the first pack.
     * @param outerPackIdx unused
     */
    public static final void loadFirstPack(int outerPackIdx)
    {
        // Pack 0 is always loaded, and currentPack is not changed.
        loadPackFile(0);
    }

    /**
     * Loads a pack from its file.
     * @param packId pack resource slot ID
     */
    private static void loadPackFile(int packId)
    {
        if (types == null) setupPreLoading();

        // A pack file holds a ushort count, then count shorts of sub-resource IDs, then for each
        // sub-resource a ushort type word followed by its data.
        String packFileName = "/g" + packId + ".bin";
        DataInputStream in = openStream(packFileName);
        loadPackIndex(in, packId);
        short subCount = heights[packId];
        short[] subIds = (short[])resources[packId];
        try
        {
            for (int s = 0; s < subCount; s++)
            {
                short subId = subIds[s];
                // The type is cleared so that loadResource writes the new type. Otherwise the 0x40
                // marker would stay, because loadResource only sets the type when it is zero.
                types[subId] = 0;
                loadResource(in, subId, in.readUnsignedShort());
            }
        }
        catch (IOException ioe)
        {
            Log.log("Error loading pack: " + packId + "\n" + ioe.getMessage(), 0);
        }
        finally
        {
            closeInput(in);
        }
    }

    /**
     * Builds the external resource file name for a given resource ID.
     * @param id resource slot ID
     * @return filename string "/r{id}.bin"
     */
    private static String getResFileName(int id)
    {
        String ext = ".bin";
        String prefix = "/r";
        int idToUse = id;
        if (id < 0)
        {
            throw new IllegalArgumentException("getResfileName() with unfeatured value!");
        }
        return prefix + idToUse + ext;
    }

    /**
     * Unloads a resource from memory, freeing its reference for GC.
     * @param id resource slot ID
     */
    public static final void unload(int id)
    {
        if (id < 0) return;
        if (resources == null || resources[id] == null) return;
        resources[id] = null;
        // The getValueAt cache may still reference the freed array.
        lastId = -1;
    }

    /**
     * Sets a resource's data directly.
     * @param data resource data object
     * @param id resource slot ID
     * @param type resource type constant
     * @param width width hint
     * @param height height hint
     */
    public static final void setResource(Object data, int id, int type, int width, int height)
    {
        resources[id] = data;
        types[id] = (short)type;
        widths[id] = (short)width;
        heights[id] = (short)height;
    }

    /**
     * Gets the width metadata for a resource as an unsigned short.
     * @param id resource slot ID
     * @return width value (0-65535)
     */
    public static final int getWidth(int id)
    {
        ensureLoaded(id);
        // The oversized marker is bit 15 of the width, so the width is checked. The masked result
        // is then at most 32767.
        if (widths[id] < 0)
            throw new IllegalArgumentException("getWidth() not possible for oversized resource: " + id);
        int w = widths[id];
        // The width is stored as a short, and masking keeps it non-negative.
        return w & 0xFFFF;
    }

    /**
     * Gets the height metadata for a resource as an unsigned short.
     * @param id resource slot ID
     * @return height value (0-65535)
     */
    public static final int getHeight(int id)
    {
        ensureLoaded(id);
        // The oversized marker sits in the width, so the height check also looks at widths.
        if (widths[id] < 0)
            throw new IllegalArgumentException("getHeight() not possible for oversized resource: " + id);
        int h = heights[id];
        return h & 0xFFFF;
    }

    /**
     * Initializes lookup arrays for resource loading.
     * Allocates types/widths/heights/resources arrays sized to the resource capacity.
     */
    private static void setupPreLoading()
    {
        if (types != null)
            throw new IllegalArgumentException("setupPreLoading() called after resources initialized!");

        // This is 124 base slots plus two slots for addResource, which uses IDs 124 and 125.
        resourceCapacity = 126;
        types = new short[resourceCapacity];
        widths = new short[resourceCapacity];
        heights = new short[resourceCapacity];
        resources = new Object[resourceCapacity];
        loadedCount = 0;
    }

    /**
     * @param id slot ID to test
     * @return true if this is a runtime-assigned ID (>= 124)
     */
    public static final boolean isDynamicId(int id)
    {
        if (id >= 124) return true;
        return false;
    }

    /**
     * Loads one resource step.
     * First call: opens res.bin and reads resource count.
     * Subsequent calls: loads one resource per call.
     * Chains to c{N}.bin when current chunk is exhausted.
     * @return true if more resources to load, false when all done
     */
    public static final boolean loadStep()
    {
        // The first call only opens res.bin and reads its count, and it returns true even if that
        // fails. Each later call loads one resource, so the caller can keep its loop responsive
        // between steps.
        if (!isBootstrapped() && resourceStream == null)
        {
            // Open the main resource file and read its header.
            DataInputStream inputStream = openStream("/res.bin");

            try
            {
                if (types == null) setupPreLoading();
                expectedCount = inputStream.readShort();
                // A count other than 124 is only logged, and loading continues with that count.
                if (expectedCount != 124)
                {
                    Log.log("Resource package does not match!", 0);
                }
                chunkLength = expectedCount;
                resourceStream = inputStream;
            }
            catch (Exception ex)
            {
                Log.info("loading ex at " + loadedCount);
                Log.logException(ex);
            }
            return true;
        }
        else if (loadedCount < expectedCount)
        {
            try
            {
                if (chunkPos < chunkLength)
                {
                    // Read a single resource
                    int localId = loadedCount;
                    int typeInfo = resourceStream.readUnsignedShort();
                    loadResource(resourceStream, localId, typeInfo);
                    // loadedCount doubles as the slot ID, so res.bin entries fill slots 0, 1, 2
                    // and so on in file order.
                    loadedCount++;
                    chunkPos++;
                }
                else
                {
                    // Current resource chunk is exhausted.
                    chunkIndex++;
                    closeInput(resourceStream);

                    if (chunkIndex < 0)
                    {
                        String file = "/c" + chunkIndex + ".bin";
                        resourceStream = openStream(file);
                        chunkLength = resourceStream.readUnsignedShort();
                        chunkPos = 0;
                    }
                }
            }
            catch (OutOfMemoryError oome)
            {
                // On OutOfMemoryError the loader pauses for 5 s and returns true, so the caller
                // keeps stepping.
                Log.info("========================================");
                Log.info("Out of memory error at " + loadedCount);
                Log.info("========================================");
                GameApp.sleep(5000);
            }
            catch (Exception ex)
            {
                Log.info("RM.java - load()");
                Log.logException(ex);
                Log.info("at " + loadedCount);
            }

            return true;
        }
        else
        {
            // This branch is reached again on every later call once loading is done, and it closes
            // the same stream each time.
            closeInput(resourceStream);
            System.gc();
            return false;
        }
    }

    /**
     * Loads an external resource file into the given slot.
     * @param path resource file path
     * @param id target resource slot ID
     */
    private static final void loadExternal(String path, int id)
    {
        // Load the resource file
        DataInputStream in = openStream(path);
        if (in == null) return;

        try
        {
            // Load data and type and dimensions
            int typeInfo = in.readUnsignedShort();
            loadResource(in, id, typeInfo);
        }
        catch (Exception ex)
        {
            Log.info("RM.java - load()");
            Log.logException(ex);
            Log.info("at " + id);
        }
        finally
        {
            closeInput(in);
        }
    }

    /**
     * Preloads a resource.
     * @param id resource slot ID
     */
    public static final void preload(int id)
    {
        if (types == null) setupPreLoading();
        if (resources[id] == null)
        {
            loadExternal(getResFileName(id), id);
        }
        // This runs after the load so that an empty slot is logged.
        getResource(id);
    }

    /**
     * Reloads a resource — unloads existing data first.
     * @param id resource slot ID
     */
    public static final void reload(int id)
    {
        if (types == null) setupPreLoading();

        String file = getResFileName(id);
        DataInputStream in = openStream(file);
        if (in != null)
        {
            unload(id);
            try
            {
                int typeInfo = in.readUnsignedShort();
                // Clearing bit 7 makes loadResource read the data even when the file's type word
                // carries the external flag. The stored type is not reset, so the previous type is
                // kept.
                loadResource(in, id, typeInfo & 0xFFFF7F);
            }
            catch (Exception ex)
            {
                Log.info("RM.java - reload(int)");
                Log.logException(ex);
                Log.info("at " + id);
            }
            finally
            {
                closeInput(in);
            }
        }
        if (resources[id] == null)
        {
            Log.info("id: " + id + " is null");
        }
    }

    /**
     * Core resource loading method. Reads the type and data from the stream.
     * @param in open DataInputStream positioned at the resource data
     * @param id resource slot ID to store into
     * @param typeInfo type value with optional flags:
     *        - bit 6 (0x40): part of a pack (skip data read)
     *        - bit 7 (0x80): external only (skip data read)
     *        - bit 5 (0x20): compressed
     *        - bits 0-4: actual type (1=image, 2=bytes, 3=shorts, 4=ints, 12=pack)
     * @throws IOException if reading fails
     */
    private static final void loadResource(DataInputStream in, int id, int typeInfo) throws IOException
    {
        int w = 0, h = 0, size = 0;

        // bit 6 = part of a pack, data is loaded with the pack
        if ((typeInfo & 0x40) != 0)
        {
            // A pack member's entry is only its type word and no data follows, so nothing is read
            // here. A member already in memory keeps its current type.
            if (resources[id] == null)
            {
                types[id] = (short)typeInfo;
            }
            return;
        }

        // bit 7 = external only, data read separately
        if ((typeInfo & 0x80) == 0)
        {
            // data flag (bit 5) — data is compressed
            final int isCompressed = (typeInfo & 0x20) != 0 ? 1 : 0;
            // The stored type never includes the compression bit, so getType and the switches
            // below see plain type numbers.
            typeInfo &= ~0x20;  // strip flag bit

            // images
            if (typeInfo == 1)
            {
                byte[] data = new byte[in.readInt()];
                if (isCompressed != 0) decompressBytes(in, data);
                else readFully(in, data);
                Image img = decodeImage(data, id);
                w = img.getWidth();
                h = img.getHeight();
                resources[id] = img;
            }

            // bytes
            if (typeInfo == 2 || typeInfo == 8)
            {
                size = readSize(in, id);
                byte[] data = new byte[size];
                if (isCompressed != 0) decompressBytes(in, data);
                else readFully(in, data);
                resources[id] = data;
            }

            // shorts
            if (typeInfo == 3 || typeInfo == 13)
            {
                size = readSize(in, id);
                short[] data = new short[size];
                if (isCompressed != 0)
                {
                    // inlined decompressShorts
                    short[] buffer = data;
                    DataInputStream input = in;
                    int targetSize = swapEndian(in.readInt()); // raw byte count
                    int sourceSize = swapEndian(in.readInt());
                    // Each short holds two unpacked bytes, so the unpacked byte count must be
                    // exactly twice the element count. For example, 10 shorts need a targetSize of
                    // 20.
                    if ((buffer.length << 1) != targetSize) // buffer size correctness check
                    {
                        throw new IllegalArgumentException("Decompression buffer size failure!");
                    }
                    int i = 0;
                    int j = 0; // bytes consumed from the source
                    int marker = input.readByte();
                    j++;
                    int[] decodeTemp = ResourceManager.decodeTemp;
                    do
                    {
                        byte value = input.readByte();
                        j++;
                        if (value == marker)
                        {
                            value = input.readByte();
                            j++;
                            if (value == 0)
                            {
                                setShortByte(buffer, i++, (byte)marker);
                            }
                            else
                            {
                                // varint: length
                                j += readVarInt(decodeTemp, value, input);
                                int length = decodeTemp[0];

                                // varint: offset
                                j += readVarUInt(decodeTemp, input);
                                int offset = decodeTemp[0];

                                for (int k = 0; k < length; ++k)
                                {
                                    // Back-references read bytes that are already unpacked into
                                    // the short array. An even byte index is the high byte of
                                    // element i2 >> 1 and an odd one is the low byte. For example,
                                    // i2 = 5 reads the low byte of buffer[2].
                                    int i2 = i - offset;
                                    setShortByte(buffer, i, (byte)(
                                        (i2 & 1) == 0 ? (byte)(buffer[i2 >> 1] >> 8) : (byte)buffer[i2 >> 1]
                                    ));
                                    i++;
                                }
                            }
                        }
                        else
                        {
                            setShortByte(buffer, i++, (byte)value);
                        }
                    }
                    while (j < sourceSize);
                }
                else
                {
                    readShorts(in, data);
                }
                resources[id] = data;
            }

            // ints
            if (typeInfo == 4)
            {
                size = readSize(in, id);
                int[] data = new int[size];
                if (isCompressed != 0)
                    decompressInts(in, data);
                else
                    readInts(in, data);
                resources[id] = data;
            }

            // pack index array (type 12 — loadPackIndex)
            if (typeInfo == 12)
            {
                loadPackIndex(in, id);
                w = widths[id];
                h = heights[id];
            }

            // Registered types are 1, 2, 3, 4, 8, 10, 12, 13 and 15 (mask 0xB51E)
            if ((1 << typeInfo & 0xB51E) == 0) Log.info("Unregistered type: " + typeInfo + " at " + id);
        }

        // Set type and dimensions if not yet known
        if (types[id] == 0) types[id] = (short)typeInfo;
        if (widths[id] == 0) widths[id] = (short)w;
        if (heights[id] == 0) heights[id] = (short)h;
    }

    /**
     * Reads a size value from stream — either a width x height pair or,
     * for oversized arrays (bit 15 of the first short set), a 31-bit count.
     * @param in open stream
     * @param id resource slot ID to store width/height into
     * @return the total element count
     * @throws IOException if reading fails
     */
    private static int readSize(DataInputStream in, int id) throws IOException
    {
        // readShort sign-extends, so hi is negative exactly when bit 15 is set. The raw shorts go
        // into widths and heights before the count is computed. An oversized resource therefore
        // keeps a negative width, and getWidth and getHeight reject it.
        int hi = in.readShort();
        int lo = in.readShort();
        widths[id] = (short)hi;
        heights[id] = (short)lo;
        // Bit 15 of the first short marks an oversized resource
        if ((hi & 0x8000) != 0)
            return (((hi & 0x7FFF) << 16) | (lo & 0xFFFF)); // 31-bit combined
        else
            return (hi & 0xFFFF) * (lo & 0xFFFF); // width * height
    }

    /**
     * Reads a short from a byte array at the given index.
     * @param buffer source byte array
     * @param index byte offset (reads buffer[index] and buffer[index+1])
     * @return 16-bit value sign-extended to int
     */
    public static final int readShortAt(byte[] buffer, int index)
    {
        // For example, bytes 0xFF 0x10 give 0xFFFFFF10, which is -240. The high byte is left
        // signed.
        return buffer[index] << 8 | buffer[index + 1] & 255;
    }

    /**
     * Reads a 32-bit int from a byte array at the given index.
     * @param buffer source byte array
     * @param index byte offset (reads 4 bytes starting at this index)
     * @return 32-bit big-endian value
     */
    public static final int readIntAt(byte[] buffer, int index)
    {
        // For example, bytes 01 02 03 04 give 0x01020304.
        return buffer[index++] << 24 | (buffer[index++] & 255) << 16 | (buffer[index++] & 255) << 8 | buffer[index] & 255;
    }

    /**
     * Reads up to {@code buffer.length} bytes from a stream.
     * @param in source stream
     * @param buffer target buffer
     * @return actual bytes read (should equal buffer.length)
     * @throws IOException if reading fails
     */
    private static int readFully(DataInputStream in, byte[] buffer) throws IOException
    {
        int length = buffer.length;
        int offset = 0;

        // The loop stops at end of stream, so fewer than length bytes may be filled. The count
        // read is returned.
        for (int read; (read = in.read(buffer, offset, length - offset)) != -1 && (offset += read) < length;);
        return offset;
    }

    /**
     * Swaps the byte order of a 32-bit int.
     * @param val input value
     * @return byte-swapped value
     */
    private static int swapEndian(int val)
    {
        // The header ints are stored least-significant byte first, but readInt assembles them
        // most-significant first, so the bytes are reversed. For example, bytes 10 00 00 00 read
        // as 0x10000000 and swap to 0x10, which is 16.
        int b1 = val >>> 24 | 0;
        int b2 = val >> 8 & 0xFF00;
        int b3 = b1 | b2;
        int b4 = val << 8 & 0xFF0000;
        int b5 = b3 | b4;
        int b6 = val << 24 & 0xFF000000;
        return b5 | b6;
    }

    /**
     * Skips exactly n bytes from a stream.
     * @param in source stream
     * @param n number of bytes to skip
     * @throws IOException if reading fails
     */
    public static final void skipFully(DataInputStream in, int n) throws IOException
    {
        int offset = 0;

        while (n - offset > 0) offset += in.skipBytes(n - offset);
    }

    /**
     * Reads ints into a buffer.
     * @param in source stream
     * @param buffer target int array
     * @throws IOException if reading fails
     */
    public static final void readInts(DataInputStream in, int[] buffer) throws IOException
    {
        for (int i = 0, l = buffer.length; i < l; i++) buffer[i] = in.readInt();
    }

    /**
     * Reads shorts into a buffer.
     * @param in source stream
     * @param buffer target short array
     * @throws IOException if reading fails
     */
    private static void readShorts(DataInputStream in, short[] buffer) throws IOException
    {
        for (int i = 0, l = buffer.length; i < l; i++) buffer[i] = in.readShort();
    }

    /**
     * Opens a file from the JAR resources as a DataInputStream.
     * @param resourcePath path relative to JAR root
     * @return DataInputStream, or null if the resource is not found
     */
    private static DataInputStream openStream(String resourcePath)
    {
        Tinlet host = Tinlet.getInstance();
        // The path is resolved through the host object's class, so names starting with "/" are
        // taken from the JAR root.
        InputStream inputStream  = host.getClass().getResourceAsStream(resourcePath);
        // This runs whether or not the resource was found.
        Tinlet.afterResourceAccess();
        if (inputStream == null) Log.log(resourcePath + " not found!", 3);
        if (inputStream == null) return null;
        return new DataInputStream(inputStream);
    }

    /**
     * Reads a value from a 2D resource array at (row, col).
     * Handles all array types (bytes, shorts, ints with various signedness).
     * Caches the last accessed resource so repeated reads skip the lookup.
     * @param id resource slot ID
     * @param row row (y)
     * @param col column (x)
     * @return the read value (sign-extended for bytes/shorts)
     */
    public static final int getValueAt(int id, int row, int col)
    {
        ensureLoaded(id);
        if (col < 0 || row < 0) throwBadAccess();
        if ((types[id] & 0x80) != 0 && resources[id] == null)
        {
            Log.info("getValue() on external resource " + id + "!");
        }
        // The cache is keyed only by ID. Code that replaces a slot's array must reset lastId, as
        // unload and ensureLoaded do, or reads go to the old array.
        if (lastId != id)
        {
            int type = getType(id);
            int width = getWidth(id);
            lastId = id;
            lastType = type;
            lastWidth = width;
            switch (type)
            {
            case 2:
            case 8:
                byteCache = (byte[])getResource(id);
                break;
            case 3:
            case 13:
                shortCache = (short[])getResource(id);
                break;
            case 4:
                intCache = (int[])getResource(id);
                break;
            default:
                throw new IllegalArgumentException("ResMgr.getValueAt internal: unknown type " + type + " @ " + id);
            }
        }
        // Rows are flattened with the cached width. For example, with width 5, row 2 and column 3
        // map to index 13. A column at or past the width is not rejected and reads into the next
        // row.
        int rowBase = row * lastWidth + col;
        switch (lastType)
        {
        case 2:
            return byteCache[rowBase];
        case 3:
            return shortCache[rowBase];
        case 4:
            return intCache[rowBase];
        // Types 8 and 13 are the unsigned forms, so byte 0xFF reads as 255 here but as -1 for type
        // 2.
        case 8:
            return byteCache[rowBase] & 0xFF;
        case 13:
            return shortCache[rowBase] & 0xFFFF;
        }
        throw new IllegalArgumentException("ResMgr.getValueAt internal: unknown type " + lastId);
    }

    /**
     * Reads a single value from the resource array by flat index.
     * Handles all array types.
     * @param id resource slot ID
     * @param index flat array index
     * @return the read value
     */
    public static final int getValue(int id, int index)
    {
        ensureLoaded(id);
        if (index < 0) throwBadAccess();
        if ((types[id] & 0x80) != 0 && resources[id] == null)
        {
            Log.info("getValue() on external resource " + id + "!");
        }
        int type = getType(id);
        Object resource = getResource(id);
        switch (type)
        {
        case 2:
            return ((byte[])resource)[index];
        case 3:
            return ((short[])resource)[index];
        case 4:
            return ((int[])resource)[index];
        case 8:
            return ((byte[])resource)[index] & 0xFF;
        case 13:
            return ((short[])resource)[index] & 0xFFFF;
        }
        throw new IllegalArgumentException("ResMgr.getValue internal: unknown type " + type);
    }

    /**
     * Sets a value in a 2D byte/short/int array at (row, col).
     * Checks the value against the range of the element type.
     * @param id resource slot ID
     * @param row row (y)
     * @param col column (x)
     * @param value value to store
     */
    public static final void setValue(int id, int row, int col, int value)
    {
        if (col < 0 || row < 0) throwBadAccess();
        int rowBase = row * getWidth(id) + col;
        // A negative index means row * width overflowed int.
        if (rowBase < 0) throwBadAccess();
        switch (getType(id))
        {
        case 2:
            if (value < -128 || value > 127)
                throw new IllegalArgumentException("Value " + value + " out of byte range!");
            getBytes(id)[rowBase] = (byte)value;
            return;
        case 3:
            if (value < -32768 || value > 32767)
                throw new IllegalArgumentException("Value " + value + " out of short range!");
            getShorts(id)[rowBase] = (short)value;
            return;
        case 4:
            getInts(id)[rowBase] = value;
            return;
        case 8:
            if (value < 0 || value > 255)
                throw new IllegalArgumentException("Value " + value + " out of ubyte range!");
            // Types 8 and 13 go through getResource directly. getBytes and getShorts would check
            // against types 2 and 3 and log a mismatch.
            ensureLoaded(id);
            checkType(id, 8);
            ((byte[])getResource(id))[rowBase] = (byte)value;
            return;
        case 13:
            if (value < 0 || value > 65535)
                throw new IllegalArgumentException("Value " + value + " out of ushort range!");
            ensureLoaded(id);
            checkType(id, 13);
            ((short[])getResource(id))[rowBase] = (short)value;
            // Any other type falls through without storing anything.
            return;
        }
    }

    /**
     * Throws an out-of-bounds exception for invalid array accesses.
     */
    private static final void throwBadAccess()
    {
        throw new IllegalArgumentException("Access id out of bounds. Most likely an unfeatured value was accessed!");
    }

    /**
     * Finds the index of a value in a specific column of a 2D array.
     * @param id resource slot ID
     * @param column column to search
     * @param searchValue value to find
     * @return row index, or -1 if not found
     */
    public static final int indexOfValue(int id, int column, int searchValue)
    {
        int height = getHeight(id);

        switch (getType(id))
        {
        case 3:  // short array
            short[] shorts = getShorts(id);
            int offset = 0;
            int width = getWidth(id);
            for (int i = 0; i < height; ++i)
            {
                // Rows are stepped by adding the width instead of multiplying. For example, with
                // width 4 and column 1, the indexes 1, 5, 9 and so on are read.
                if (searchValue == shorts[column + offset]) return i;
                offset += width;
            }
            break;

        case 4:  // int array
            int[] ints = getInts(id);
            offset = 0;
            width = getWidth(id);
            for (int i = 0; i < height; ++i)
            {
                if (searchValue == ints[column + offset]) return i;
                offset += width;
            }
            break;

        default: // other array types
            for (int j = 0; j < height; ++j)
            {
                // Byte and unsigned types go through getValueAt, so they are compared with the
                // sign rules of their type.
                if (searchValue == getValueAt(id, j, column)) return j;
            }
        }

        return -1;
    }

    /**
     * Counts the entries of a chain stored in the resource: column 1 of the
     * start row gives the first entry, column 2 of each entry the next one.
     * @param id resource slot ID
     * @param startRow starting row
     * @return number of entries in the chain
     */
    public static final int countRun(int id, int startRow)
    {
        int current = startRow;

        // Column 1 of the start row gives the first entry, and column 2 of each entry gives the
        // next. A negative value ends the chain. For example, row 0 col 1 = 3, row 3 col 2 = 5 and
        // row 5 col 2 = -1 give 2. Chains must end in a negative value, or this loop does not
        // return.
        if ((current = getValueAt(id, current, 1)) < 0) return 0;
        int n = 1;

        while ((current = getValueAt(id, current, 2)) >= 0) ++n;
        return n;
    }

    /**
     * Validates that a resource is loaded and has the expected type.
     * Logs warnings for type mismatches (does not throw).
     * @param id resource slot ID
     * @param expectedType expected type constant
     */
    private static void checkType(int id, int expectedType)
    {
        if (resources == null) { Log.info("access before load (" + id + ")"); return; }
        // This only logs, so the getType call below still indexes with the out-of-range ID.
        if (id >= resources.length) { Log.info("id out of range (" + id + ")"); }

        int actual = getType(id);
        // Type 10 passes for any expected type, and a mismatch is only logged.
        if (actual != expectedType && actual != 10) Log.info("type mismatch (" + id + ")");
    }

    /**
     * Opens a resource as a DataInputStream at its data position.
     * @param id resource slot ID
     * @return DataInputStream at the start of the resource data
     */
    public static final DataInputStream openResourceStream(int id)
    {
        // An in-memory resource is wrapped as a byte array, so it must be of a byte type.
        if (isLoaded(id))
            return openBytes(getBytes(id));

        DataInputStream input = openStream(getResFileName(id));
        try
        {
            // Six bytes are the ushort type word plus the two size shorts that readSize reads. The
            // stream is then at the raw data of an uncompressed resource.
            input.skip(6L);
        }
        catch (IOException ioe)
        {
            IOException e = ioe;
            Log.logException(ioe);
        }
        return input;
    }

    /**
     * Opens a byte array as a DataInputStream.
     * @param buffer source byte array
     * @return new DataInputStream over the buffer
     */
    public static final DataInputStream openBytes(byte[] buffer)
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        DataInputStream in = new DataInputStream(bais);

        return in;
    }

    /**
     * Safely closes an InputStream, suppressing exceptions.
     * @param stream stream to close
     */
    public static final void closeInput(InputStream stream)
    {
        try
        {
            stream.close();
        }
        catch (Exception ex)
        {
            // ignored
        }
    }

    /**
     * Safely closes an OutputStream, suppressing exceptions.
     * @param stream stream to close
     */
    public static final void closeOutput(OutputStream stream)
    {
        try
        {
            stream.close();
        }
        catch (Exception ex)
        {
            // ignored
        }
    }


    // ===== RMS (RecordStore) MANAGEMENT =====

    /**
     * Sets the RMS store names.
     * Allocates rmsData cache array.
     * @param names array of RMS record store names
     */
    public static final void setRmsNames(String[] names)
    {
        int count = names.length;
        rmsNames = names;
        // Replacing the names reallocates the cache, so previously cached slot data is dropped.
        rmsData = new byte[count][];

        for (int i = 0; i < count; i++)
        {
            // A name with a space is only logged, not rejected.
            if (names[i].indexOf(' ') >= 0)
            {
                Log.log("RMS names are not allowed to contain spaces!", 0);
            }
        }
    }

    /**
     * Marks an RMS slot as modified (dirty bit).
     * @param slot RMS slot index
     */
    public static final void markRmsDirty(int slot)
    {
        // This forces a write on the next flush even when the bytes are unchanged, provided the
        // slot is loaded.
        rmsDirty |= 1 << slot;
    }

    /**
     * Gets and clears the RMS status.
     * @return status of last RMS operation (0=ok, 1=not found, 2=store full, 3=error)
     */
    public static final int takeRmsStatus()
    {
        // Reading the status resets it to 0, so each status is reported once.
        int status = rmsStatus;
        rmsStatus = 0;

        return status;
    }

    /**
     * Gets raw byte data for an RMS slot, loading from the record store if needed.
     * @param slot RMS slot index
     * @param unused unused flag
     * @return byte array data, or null if missing
     */
    private static byte[] getRmsBytes(int slot, boolean unused)
    {
        // Slot bits live in an int and Java masks shift distances to five bits. Slot 32 therefore
        // shares bit 0 with slot 0, and only slots 0-31 are distinct.
        int slotMask = 1 << slot;

        if ((rmsLoaded & slotMask) == 0)
        {
            if (rmsNames == null)
                throw new IllegalArgumentException("E> Your game class must override initRMS()");

            rmsData[slot] = readRmsRecord(rmsNames[slot]);
            // The loaded bit is set only on status 0, so a missing or failed store is read again
            // on the next call.
            if (rmsStatus == 0) rmsLoaded |= slotMask;
        }
        return rmsData[slot];
    }

    /**
     * Opens an RMS slot as a DataInputStream.
     * @param slot RMS slot index
     * @return DataInputStream for the RMS data, or null if the slot has no data
     */
    public static final DataInputStream openRms(int slot)
    {
        byte[] data = getRmsBytes(slot, false);
        if (data == null) return null;
        return openBytes(data);
    }

    /**
     * Reads an RMS slot as an int array.
     * @param slot RMS slot index
     * @return int array, or null if the slot has no data
     */
    public static final int[] getRmsInts(int slot)
    {
        int[] ints = null;

        byte[] data = getRmsBytes(slot, false);
        if (data != null)
        {
            DataInputStream in = openBytes(data);

            // Trailing bytes that do not fill an int are dropped. For example, 10 bytes give 2
            // ints.
            ints = new int[data.length >> 2];
            try
            {
                readInts(in, ints);
            }
            catch (Exception ex)
            {
                Log.info("RM.java - getRMSInts()");
                Log.logException(ex);
            }
            finally
            {
                closeInput(in);
            }
        }

        return ints;
    }

    /**
     * Sets raw byte data for an RMS slot.
     * Compares with existing data to determine if a flush is needed (dirty flag).
     * @param slot RMS slot index
     * @param newData byte array to store
     */
    public static final void setRmsBytes(int slot, byte[] newData)
    {
        int slotMask = 1 << slot;
        boolean changed = false;

        // compare old and new arrays for potential data change
        if (rmsData[slot] == null && newData != null) changed = true;
        if (rmsData[slot] != null && newData == null) changed = true;
        if (rmsData[slot] != null && newData != null && rmsData[slot].length != newData.length) changed = true;
        if (!changed && rmsData[slot] != null && newData != null && rmsData[slot].length == newData.length)
        {
            for (int i = 0, l = newData.length; i < l; i++)
            {
                if (rmsData[slot][i] != newData[i])
                {
                    changed = true;
                    break;
                }
            }
        }

        rmsData[slot] = newData;
        // The dirty bit is only set when the content differs, so writing identical bytes does not
        // trigger a store write.
        if (changed) rmsDirty |= slotMask;
        // Marking the slot loaded keeps a later getRmsBytes from replacing the new data with the
        // stored record.
        rmsLoaded |= slotMask;
    }

    /**
     * Sets an RMS slot from an int array.
     * @param slot RMS slot index
     * @param sourceInts int array to store as byte data
     */
    public static final void setRmsInts(int slot, int[] sourceInts)
    {
        byte[] bytes = intsToBytes(sourceInts);
        setRmsBytes(slot, bytes);
    }

    /**
     * Converts an int array to a byte array (4 bytes per int, big-endian).
     * @param ints int array to convert
     * @return packed byte array
     */
    private static byte[] intsToBytes(int[] ints)
    {
        int length = ints.length;

        // Capacity is 4 bytes per int. writeInt is big-endian, which matches readInts in
        // getRmsInts.
        ByteArrayOutputStream boas = new ByteArrayOutputStream(length << 2);
        DataOutputStream out = new DataOutputStream(boas);
        try
        {
            for (int i = 0, l = ints.length; i < l; i++) out.writeInt(ints[i]);
        }
        catch (Exception ex)
        {
        }
        finally
        {
            closeOutput(out);
        }

        return boas.toByteArray();
    }

    /**
     * Writes an RMS slot's data to the actual record store if it has changed.
     * Only writes when the dirty bit is set and the slot was previously loaded.
     * @param slot RMS slot index
     */
    public static final void flushRms(int slot)
    {
        // A slot is written only when it is both loaded and dirty. Marking a slot dirty that was
        // never loaded has no effect here.
        if ((rmsDirty & rmsLoaded & (1 << slot)) != 0)
        {
            String name = rmsNames[slot];
            byte[] data = rmsData[slot];
            rmsStatus = 0;
            RecordStore store = null;

            // With null data nothing is written, but the status stays 0 and the dirty bit is
            // cleared below.
            if (data != null)
            {
                try
                {
                    store = RecordStore.openRecordStore(name, true);
                    // Each store holds a single record. It is added on the first write, and after
                    // that the first enumerated record is overwritten.
                    if (store.getNumRecords() == 0)
                    {
                        store.addRecord(data, 0, data.length);
                    }
                    else
                    {
                        RecordEnumeration re = store.enumerateRecords(null, null, false);
                        int recordId = re.nextRecordId();
                        store.setRecord(recordId, data, 0, data.length);
                        re.destroy();
                    }
                }
                catch (RecordStoreFullException rsfe)
                {
                    rmsStatus = 2;
                    Log.info("RM.java - writeRMSBytes");
                    Log.logException(rsfe);
                }
                catch (Exception ex)
                {
                    Log.info("RM.java - writeRMSBytes");
                    Log.logException(ex);
                    rmsStatus = 3;
                }
                finally
                {
                    try
                    {
                        if (store != null)
                        {
                            store.closeRecordStore();
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.info("RM.java - writeRMSBytes");
                        Log.logException(ex);
                    }
                }
            }

            // On a failed write the dirty bit stays set, so a later flush tries again.
            if (rmsStatus == 0) rmsDirty &= ~(1 << slot);
        }
    }

    /**
     * Reads the first record from an RMS store.
     * @param name RMS record store name
     * @return byte array with record data, or null if not found
     */
    private static byte[] readRmsRecord(String name)
    {
        rmsStatus = 0;

        byte[] bytes = null;
        RecordStore rs = null;

        try
        {
            rs = RecordStore.openRecordStore(name, false);
            if (rs == null || rs.getNumRecords() == 0)
            {
                rmsStatus = 1;
            }
            else
            {
                // Only record 1 is read, which matches the one-record-per-store layout.
                bytes = rs.getRecord(1);
            }
        }
        catch (RecordStoreNotFoundException rsnfe)
        {
            rmsStatus = 1;
        }
        catch (RecordStoreFullException rsfe)
        {
            rmsStatus = 2;
        }
        catch (Exception ex)
        {
            Log.info("RM.java - getRMSBytes");
            Log.logException(ex);
            rmsStatus = 3;
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
            catch (Exception rsnfe)
            {
                Log.info("RM.java - getRMSBytes");
                Log.logException(rsnfe);
            }
        }

        return bytes;
    }


    // ===== RMS HELPERS =====

    /**
     * Deletes the RMS record store for the given slot and clears the cached data.
     * @param slot RMS slot index
     */
    public static final void deleteRms(int slot)
    {
        String name = rmsNames[slot];

        if (name != null)
        {
            try
            {
                // Failures, including a store that does not exist, are ignored. The cache is
                // cleared either way, so the next read goes to the store.
                RecordStore.deleteRecordStore(name);
            }
            catch (Exception ex)
            {
            }
        }

        rmsData[slot] = null;
        rmsDirty &= ~(1 << slot);
        rmsLoaded &= ~(1 << slot);
    }

    /**
     * Fills an int array with Integer.MAX_VALUE.
     * @param array int array to fill
     * @param unused unused parameter
     */
    public static final void fillInts(int[] array, int unused)
    {
        int length = array.length;
        // The second argument is ignored, and every element becomes Integer.MAX_VALUE.
        for (int i = length; --i >= 0;) array[i] = Integer.MAX_VALUE;
    }

    /**
     * Fills a byte array with -1.
     * @param array byte array to fill
     * @param unused unused parameter
     */
    public static final void fillBytes(byte[] array, byte unused)
    {
        int length = array.length;
        // The second argument is ignored, and every element becomes -1.
        for (int i = length; --i >= 0;) array[i] = (byte)-1;
    }


    // ===== COMPRESSION =====
    // Compressed data layout:
    //   Header: [int targetSize][int sourceSize] (byte-swapped), then one marker byte.
    //   A byte other than the marker is a literal. The marker followed by 0 is a
    //   literal marker byte; otherwise it starts a back-reference
    //   [marker][length varint][offset varint] that copies length bytes
    //   starting offset bytes back in the output.
    //
    // Varint encoding: 7 bits per byte, bit 7 set means another byte follows.
    //
    // For short and int arrays the output bytes are packed big-endian
    //   into the array elements.

    /**
     * Reads a varint whose first byte has already been read.
     * @param output caller-allocated [1] — receives decoded value
     * @param firstByte the first varint byte
     * @param in source stream
     * @return number of additional bytes consumed
     * @throws IOException if reading fails
     */
    private static int readVarInt(int[] output, int firstByte, DataInputStream in) throws IOException
    {
        // The first byte arrives as a sign-extended byte, but its bit 7 is still set, so the
        // continuation test works. For example, 0x81 followed by 0x05 gives (1 << 7) | 5 = 133.
        // Only the extra bytes are counted, because the caller already counted the first one.
        int value = firstByte & 0x7F;
        int bytesConsumed = 0;
        while ((firstByte & 0x80) != 0)
        {
            firstByte = in.readUnsignedByte();
            value = (value << 7) | (firstByte & 0x7F);
            bytesConsumed++;
        }
        output[0] = value;
        return bytesConsumed;
    }

    /**
     * Reads a varint from the stream.
     * Each byte contributes 7 bits: value = (value << 7) | (byte & 0x7F).
     * If bit7 set (0x80), continue reading.
     * @param output caller-allocated [1] — receives decoded value
     * @param in source stream
     * @return total bytes consumed
     * @throws IOException if reading fails
     */
    private static int readVarUInt(int[] output, DataInputStream in) throws IOException
    {
        // The return value includes every byte read, since none was consumed beforehand. For
        // example, 0x82 0x01 gives (2 << 7) | 1 = 257 and returns 2.
        int value = 0;
        int bytesConsumed = 0;
        byte b;
        do {
            b = in.readByte();
            value = (value << 7) | (b & 0x7F);
            bytesConsumed++;
        } while ((b & 0x80) != 0);
        output[0] = value;
        return bytesConsumed;
    }

    /**
     * Decompresses compressed bytes from a stream.
     * @param in source stream
     * @param output target byte array (allocated if null)
     * @return the decompressed byte array
     * @throws IOException if reading fails
     */
    private static byte[] decompressBytes(DataInputStream in, byte[] output) throws IOException
    {
        int targetSize = swapEndian(in.readInt()); // raw byte count
        int sourceSize = swapEndian(in.readInt());

        // With a null buffer the size is taken from the header. A supplied buffer must match that
        // size exactly.
        if (output == null) output = new byte[targetSize];
        if (output.length != targetSize)
            throw new IllegalArgumentException("Decompression buffer size failure!");

        int i = 0;
        int j = 0; // bytes consumed from the source

        byte marker = in.readByte();
        j++;
        int[] decodeTemp = ResourceManager.decodeTemp;

        do
        {
            byte value = in.readByte();
            j++;
            if (value == marker)
            {
                value = in.readByte();
                j++;
                if (value == 0)
                {
                    output[i++] = marker;
                }
                else
                {
                    // back-reference varint: length
                    j += readVarInt(decodeTemp, value, in);
                    int length = decodeTemp[0];

                    // back-reference varint: offset
                    j += readVarUInt(decodeTemp, in);
                    int offset = decodeTemp[0];

                    for (int k = 0; k < length; ++k)
                    {
                        // Bytes are copied one at a time so a reference may overlap the bytes it
                        // is producing. For example, with offset 1 and length 4 the last written
                        // byte is repeated four times. The offset must not exceed i, or the index
                        // goes negative and an ArrayIndexOutOfBoundsException is thrown.
                        output[i] = output[i - offset];
                        i++;
                    }
                }
            }
            else
            {
                output[i++] = value;
            }
        }
        while (j < sourceSize);

        return output;
    }

    /**
     * Decompresses compressed ints from a stream into the output buffer.
     * @param in source stream
     * @param output target int array (4 times its length must equal the decompressed byte count)
     * @throws IOException if reading fails
     */
    private static void decompressInts(DataInputStream in, int[] output) throws IOException
    {
        int targetSize = swapEndian(in.readInt()); // raw byte count
        int sourceSize = swapEndian(in.readInt());

        // Each int holds four unpacked bytes. For example, 3 ints need a targetSize of 12.
        if ((output.length << 2) != targetSize)
            throw new IllegalArgumentException("Decompression buffer size failure!");

        int i = 0;
        int j = 0; // bytes consumed from the source
        byte marker = in.readByte();
        j++;

        int[] decodeTemp = ResourceManager.decodeTemp;

        do
        {
            byte value = in.readByte();
            j++;
            if (value == marker)
            {
                value = in.readByte();
                j++;
                if (value == 0)
                {
                    setIntByte(output, i++, (byte)marker);
                }
                else
                {
                    // back-reference varint: length
                    j += readVarInt(decodeTemp, value, in);
                    int length = decodeTemp[0];

                    // back-reference varint: offset
                    j += readVarUInt(decodeTemp, in);
                    int offset = decodeTemp[0];

                    for (int k = 0; k < length; ++k)
                    {
                        int i2 = i - offset;
                        // The byte index i2 selects the int at i2 >> 2 and the byte within it at
                        // i2 & 3, counting from the most significant byte. For example, i2 = 6
                        // reads bits 8-15 of output[1].
                        int val = output[i2 >> 2];
                        byte outVal;

                        switch (i2 & 0x3)
                        {
                        case 0:
                            outVal = (byte)(val >>> 24);
                            break;

                        case 1:
                            outVal = (byte)(val >> 16);
                            break;

                        case 2:
                            outVal = (byte)(val >> 8);
                            break;

                        default:
                            outVal = (byte)val;
                            break;
                        }

                        setIntByte(output, i++, outVal);
                    }
                }
            }
            else
            {
                setIntByte(output, i++, (byte)value);
            }
        }
        while (j < sourceSize);
    }

    /**
     * Sets a single byte within a short in the output array (pairwise packing).
     * Preserves the other byte of the short.
     * @param output target short array
     * @param index byte index (2 bytes per short)
     * @param byteVal byte value to set
     */
    private static void setShortByte(short[] output, int index, byte byteVal)
    {
        int arrIdx = index >> 1;
        int oldVal = output[arrIdx];
        int mask = byteVal & 0xFF;
        short newVal;

        // For example, byte index 3 replaces the low byte of output[1], and index 2 replaces its
        // high byte.
        if ((index & 0x1) == 0)
            newVal = (short)((oldVal & 0xFF) | (mask << 8));
        else
            newVal = (short)((oldVal & 0xFF00) | mask);

        output[arrIdx] = newVal;
    }

    /**
     * Sets a single byte within an int in the output array (quad packing).
     * Preserves the other 3 bytes of the int.
     * @param output target int array
     * @param index byte index (4 bytes per int)
     * @param byteVal byte value to set
     */
    private static void setIntByte(int[] output, int index, byte byteVal)
    {
        int arrIdx = index >> 2;
        int oldVal = output[arrIdx];
        int mask = byteVal & 0xFF;
        int newVal;

        // For example, byte index 6 replaces bits 8-15 of output[1] and keeps the other three
        // bytes.
        switch (index & 0x3)
        {
        case 0:
            newVal = (oldVal & 0xFFFFFF) | (mask << 24);
            break;

        case 1:
            newVal = (oldVal & 0xFF00FFFF) | (mask << 16);
            break;

        case 2:
            newVal = (oldVal & 0xFFFF00FF) | (mask << 8);
            break;

        case 3:
        default:
            newVal = (oldVal & 0xFFFFFF00) | mask;
            break;
        }

        output[arrIdx] = newVal;
    }


    /**
     * @return the currently selected glyph table
     */
    public static final short[] getGlyphTable()
    {
        return glyphTable;
    }

    /**
     * Selects the glyph table (always resource 67).
     * @param index unused
     */
    public static final void selectGlyphs(int index)
    {
        // The argument is ignored. getShorts loads slot 67 if it is not already in memory.
        glyphTableId = 67;
        if (67 >= 0) glyphTable = getShorts(glyphTableId);
    }

    /**
     * Constructs a packed resource index word.
     * Format: bit31=flag, bits16-30=high(15 bits), bits0-15=low(16 bits).
     * @param low low 16 bits
     * @param high high 15 bits
     * @return packed index value (always negative)
     */
    public static final int packIndex(int low, int high)
    {
        int v = low & 0xFFFF;
        v |= (high & 0x7FFF) << 16;
        // Bit 31 is always set, so a packed index is always negative. getSizeWidth and
        // getSizeHeight tell glyphs from resource IDs by this. For example, low 5 and high 3 give
        // 0x80030005. Low 0xFFFF with high 0x7FFF packs to -1, which those methods treat as a
        // resource ID.
        v |= 0x80000000;

        return ~~v;
    }

    /**
     * Extracts the low 16 bits (ushort) from a packed index.
     * @param i packed index
     * @return low 16 bits (0x0000-0xFFFF)
     */
    public static final int lowHalf(int i)
    {
        return i & 0xFFFF;
    }

    /**
     * Extracts the high 15 bits from a packed index.
     * @param i packed index
     * @return high 15 bits (0x0000-0x7FFF)
     */
    public static final int getHighBits(int i)
    {
        return (i >> 16) & 0x7FFF;
    }

    /**
     * Gets the width for a resource or glyph.
     * Values below -1 are packed glyph indices.
     * @param index resource ID or packed glyph index
     * @return glyph width, or resource width for regular resources
     */
    public static final int getSizeWidth(int index)
    {
        // -1 is excluded from the glyph branch and goes to getWidth.
        return index < -1 ? getGlyphWidth(lowHalf(index)) : getWidth(index);
    }

    /**
     * Gets the height for a resource or glyph.
     * Values below -1 are packed glyph indices.
     * @param index resource ID or packed glyph index
     * @return glyph height, or resource height for regular resources
     */
    public static final int getSizeHeight(int index)
    {
        return index < -1 ? getGlyphHeight(lowHalf(index)) : getHeight(index);
    }

    /**
     * Gets the glyph width (column 4 of the glyph table).
     * @param index glyph index
     * @return glyph width
     */
    public static final int getGlyphWidth(int index)
    {
        // Glyph rows are 7 shorts wide. For example, glyph 2's width is at index 4 + 14 = 18.
        return glyphTable[4 + index * 7];
    }

    /**
     * Gets the glyph height (column 5 of the glyph table).
     * @param index glyph index
     * @return glyph height
     */
    public static final int getGlyphHeight(int index)
    {
        return glyphTable[5 + index * 7];
    }

    /**
     * Gets the number of rotation frames (column 1 of the glyph table).
     * @param index glyph index
     * @return rotation frames of the glyph
     */
    public static final int getGlyphRotationFrames(int index)
    {
        return glyphTable[1 + index * 7];
    }
}
