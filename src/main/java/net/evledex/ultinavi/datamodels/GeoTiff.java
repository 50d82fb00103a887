/*
 * Parses the first image directory of a TIFF/GeoTIFF file into public fields, then reads single
 * raster samples from it on demand. The constructor opens the file and detects byte order from the
 * four-byte header. It walks the directory's 12-byte entries to fill dimensions, strip layout,
 * per-channel bit widths, sample formats and the georeferencing scale and tiepoint, and derives
 * model-space bounds from them. All reads go through one RandomAccessFile and small helpers that
 * swap bytes only when the header marked little-endian. After construction, readValue,
 * getCellBounds and computeWGSBounds work from those fields, and fileIsOpen reports whether the
 * file handle survived parsing.
 */
package net.evledex.ultinavi.datamodels;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.evledex.ultinavi.util.JNIBridge;

/**
 * Holds the open file for the object's whole life; the only close happens in the constructor's
 * IOException handler.
 */
public class GeoTiff {

    // TIFF Tags
    private final static int ImageWidth         = 256;      // SHORT or LONG
    /**
     * Tag numbers are matched against the first two bytes of each directory entry; the trailing
     * notes give the field types the parser accepts for each tag.
     */
    private final static int ImageLength        = 257;      // SHORT or LONG
    private final static int BitsPerSampleTag   = 258;      // SHORT
    private final static int CompressionTag     = 259;      // SHORT
    private final static int PhotometricInterp  = 262;      // SHORT
    private final static int StripOffsetsTag    = 273;      // SHORT or LONG
    private final static int SamplesPerPixel    = 277;      // SHORT
    private final static int RowsPerStripTag    = 278;      // SHORT or LONG
    private final static int StripByteCountsTag = 279;      // SHORT or LONG
    private final static int PlanarConfig       = 284;      // SHORT
    private final static int ExtraSamplesTag    = 338;      // SHORT
    private final static int SampleFormatTag    = 339;      // SHORT
    /**
     * ModelPixelScale and ModelTiepoint hold doubles, which need 8 bytes each, so any count above
     * one is read from the offset stored in the 4-byte value field.
     */
    private final static int ModelPixelScaleTag = 33550;    // DOUBLE
    private final static int ModelTiepointTag   = 33922;    // DOUBLE
    private final static int GeoKeyDirectoryTag = 34735;    // SHORT
    private final static int GeoAsciiParamsTag  = 34737;    // ASCII

    /**
     * TIFF field-type code for a 16-bit SHORT; every other type falls to the else branches, which
     * assume more than one value cannot sit inline in the 4-byte value field.
     */
    private final static int SHORT  = 3;

    // TIFF header signatures
    private final static byte[]   GeoTiffSignatureLE = {0x49, 0x49, 0x2A, 0x00};
    /**
     * Each signature is compared whole against the first four file bytes; anything else leaves
     * endianess unknown and skips directory parsing.
     */
    private final static byte[]   GeoTiffSignatureBE = {0x4D, 0x4D, 0x00, 0x2A};
    /**
     * Single handle shared by the constructor and every read helper; each seek moves its file
     * pointer, so reads depend on one another's position. Null means opening or parsing failed.
     */
    RandomAccessFile fp = null;
    /**
     * Receives the first four bytes of the file; a file shorter than four bytes leaves trailing
     * zeros, which match neither signature.
     */
    public byte[]   header = {0,0,0,0};

    /**
     * Model-space extent filled from the tiepoint and pixel scale at the end of the constructor;
     * bottom is top minus Height rows of y scale.
     */
    public Rect2Ddouble BoundsMTP = new Rect2Ddouble();
    /**
     * Filled only by computeWGSBounds from the two corners of BoundsMTP.
     */
    public Rect2Ddouble BoundsWGS = new Rect2Ddouble();
    public Rect2Dint    iBoundsWGS = new Rect2Dint();


    // --- Information extracted from the GeoTIFF
    public String filepath;

    /**
     * Chosen from the header signature; every multi-byte read helper swaps bytes only when this is
     * little-endian.
     */
    public GeoTiffEndiannes endianess = GeoTiffEndiannes.GeoTiffUnknownEndian;

    public int Width;
    public int Height;
    public int numOfBitsPerSample;
    public int[] BitsPerSample = null;
    /**
     * Byte position of each channel inside one pixel, the running sum of the earlier channels'
     * BitsPerSample/8; for three 8-bit channels it is 0, 1, 2.
     */
    public int[] ChannelOffset = null;
    /**
     * Sum of all channels' bits, i.e. the bits in one whole pixel; readValue divides it by 8 to
     * get the pixel stride in bytes.
     */
    public int BitDepth;
    public GeoTiffCompression Compression;
    public GeoTiffPhotometricInterpretation PhotometricInterpretation;
    public int numOfStripOffsets;
    /**
     * Byte offset where each strip starts in the file, indexed by row / RowsPerStrip in readValue.
     */
    public int[] StripOffsets;
    public int numOfChannels;
    /**
     * Stays zero when the tag is absent; readValue then treats the whole image as one strip.
     */
    public int RowsPerStrip;
    public int numOfStripByteCounts;
    public int[] StripByteCounts;
    public GeoTiffPlanarConfiguration PlanarConfiguration;
    public int numOfExtraSamples;
    public int[] ExtraSamples;
    public int numOfSampleFormats;
    public GeoTiffSampleFormat[] SampleFormat;
    public int numOfModelPixelScale;
    /**
     * Allocated up front with three slots for x, y and z scale, so the bounds arithmetic reads
     * zeros rather than failing when the tag is missing.
     */
    public double[] ModelPixelScale = new double[3];
    public int numOfModelTiepoint;
    /**
     * Flat list of tiepoint doubles; only indices 3 and 4 are used, as the model x and y of the
     * top-left corner.
     */
    public double[] ModelTiepoint;
    public int numOfGeoAsciiParams;
    public String GeoAsciiParams;


    /**
     * Channel that readValue returns; it indexes BitsPerSample, ChannelOffset and SampleFormat, so
     * it must stay below numOfBitsPerSample.
     */
    public int activeChannel = 0;

    /**
     * Parses the file immediately; failures are printed and leave fp null instead of throwing, so
     * callers check fileIsOpen afterwards.
     */
    public GeoTiff(String aFilepath)
    {
        // Each field starts at zero, null or its Unknown constant; a tag missing from the file
        // leaves that default in place.
        fp = null;
        filepath = aFilepath;
        endianess = GeoTiffEndiannes.GeoTiffUnknownEndian;
        BoundsMTP.bottom = 0.0;
        BoundsMTP.top = 0.0;
        BoundsMTP.left = 0.0;
        BoundsMTP.right = 0.0;

        Width = 0;
        Height = 0;
        numOfBitsPerSample = 0;
        BitsPerSample = null;
        ChannelOffset = null;
        BitDepth = 0;
        Compression = GeoTiffCompression.GeoTiffCompressionUnknown;
        PhotometricInterpretation = GeoTiffPhotometricInterpretation.GeoTiffPhotometricInterpretationUnknown;
        numOfStripOffsets = 0;
        StripOffsets = null;
        numOfChannels = 0;
        RowsPerStrip = 0;
        numOfStripByteCounts = 0;
        StripByteCounts = null;
        PlanarConfiguration = GeoTiffPlanarConfiguration.GeoTiffPlanarConfigurationUnknown;
        numOfExtraSamples = 0;
        ExtraSamples = null;
        numOfSampleFormats = 0;
        SampleFormat = null;
        numOfModelPixelScale = 0;
        ModelPixelScale[0] = 0.0;
        ModelPixelScale[1] = 0.0;
        ModelPixelScale[2] = 0.0;
        numOfModelTiepoint = 0;
        ModelTiepoint = null;
        numOfGeoAsciiParams = 0;
        GeoAsciiParams = null;
        activeChannel = 0;

        try
        {
            // Opened read-only; a missing file raises FileNotFoundException and ends parsing in
            // the first catch.
            fp = new RandomAccessFile(aFilepath, "r");
            fp.read(header);

            if (Arrays.equals(header, GeoTiffSignatureLE))
            {
                endianess = GeoTiffEndiannes.GeoTiffLittleEndian;
            }
            else if (Arrays.equals(header, GeoTiffSignatureBE))
            {
                endianess = GeoTiffEndiannes.GeoTiffBifEndian;
            }

            // With an unrecognized header the directory walk is skipped entirely and fp stays
            // open, so fileIsOpen still reports true while every field keeps its default.
            if (endianess != GeoTiffEndiannes.GeoTiffUnknownEndian)
            {
                // Header bytes 4 to 7 hold the offset of the first image file directory; an offset
                // of zero, or a failed read that readUInt32 turns into zero, skips the loop.
                long IFDoffset = readUInt32();
                // Remembers each directory offset so a chain that points back to an earlier
                // directory stops instead of looping forever.
                Set<Long> visitedIFDs = new HashSet<Long>();

                while (IFDoffset != 0)
                {
                    if (!visitedIFDs.add(IFDoffset))
                        break;
                    fp.seek(IFDoffset);
                    // A directory begins with a 16-bit entry count followed by that many 12-byte
                    // entries.
                    int numOfEntries = readUInt16();
                    // Start of the current entry: tag (2 bytes), type (2), count (4), then a
                    // 4-byte value or offset field.
                    long entryOffst = fp.getFilePointer();
                    for (int i = 0; i < numOfEntries; i++)
                    {
                        // Re-seeks to the entry start because a case handler may have jumped
                        // elsewhere in the file to read an out-of-line array.
                        fp.seek(entryOffst);
                        int tag = readUInt16();
                        int type = 0;
                        long count = 0;

                        // Tags not listed fall through the switch untouched and are passed over by
                        // the 12-byte advance below.
                        switch (tag) {
                            case ImageWidth:
                                type = readUInt16();
                                // Skips the count; the single value sits at the start of the value
                                // field, read as 16 bits for SHORT and as 32 bits otherwise.
                                fp.skipBytes(4);
                                if (type == SHORT)
                                    Width = readUInt16();
                                else
                                    Width = (int)readUInt32();
                                break;

                            case ImageLength:
                                type = readUInt16();
                                fp.skipBytes(4);
                                if (type == SHORT)
                                    Height = readUInt16();
                                else
                                    Height = (int)readUInt32();
                                break;

                            case RowsPerStripTag:
                                type = readUInt16();
                                fp.skipBytes(4);
                                if (type == SHORT)
                                    RowsPerStrip = readUInt16();
                                else
                                    RowsPerStrip = (int)readUInt32();
                                break;

                            case BitsPerSampleTag:
                                // Skips the type, which is taken to be SHORT; two shorts fit in
                                // the 4-byte value field, so more than two means the field holds
                                // an offset to the list.
                                fp.skipBytes(2);
                                count = checkedCount(readUInt32());
                                BitsPerSample = new int[(int)count];
                                ChannelOffset = new int[(int)count];
                                if (count > 2)
                                {
                                    long bpsOffset = readUInt32();
                                    fp.seek(bpsOffset);
                                }
                                // Example with widths 8, 8, 8: ChannelOffset becomes 0, 1, 2 and
                                // BitDepth 24; a width below 8 bits adds 0 to the running byte
                                // offset.
                                int totBytesPerSample = 0;
                                for (int j = 0; j < count; j++) {
                                    BitsPerSample[j] = readUInt16();
                                    ChannelOffset[j] = totBytesPerSample;
                                    totBytesPerSample += BitsPerSample[j]/8;
                                    BitDepth += BitsPerSample[j];
                                }
                                numOfBitsPerSample = (int)count;
                                break;

                            case CompressionTag:
                                // Skips type and count; the code is the first 16-bit value in the
                                // value field, and unlisted codes map to Unknown.
                                fp.skipBytes(6);
                                int compCode = readUInt16();
                                switch (compCode)
                                {
                                    case 1:     Compression = GeoTiffCompression.GeoTiffCompressionUncompressed;    break;
                                    case 2:     Compression = GeoTiffCompression.GeoTiffCompressionCCITT1D;         break;
                                    case 3:     Compression = GeoTiffCompression.GeoTiffCompressionGroup3Fax;       break;
                                    case 4:     Compression = GeoTiffCompression.GeoTiffCompressionGroup4Fax;       break;
                                    case 5:     Compression = GeoTiffCompression.GeoTiffCompressionLZW;             break;
                                    case 6:     Compression = GeoTiffCompression.GeoTiffCompressionJPEG;            break;
                                    case 32773: Compression = GeoTiffCompression.GeoTiffCompressionPackBits;        break;
                                    default:    Compression = GeoTiffCompression.GeoTiffCompressionUnknown;         break;
                                }
                                break;

                            case PhotometricInterp:
                                // Same layout as Compression; code 7 and any other unlisted value
                                // give Unknown.
                                fp.skipBytes(6);
                                int photIntCode = readUInt16();
                                switch(photIntCode)
                                {
                                    case 0:     PhotometricInterpretation = GeoTiffPhotometricInterpretation.GeoTiffPhotometricInterpretationWhiteIsZero;       break;
                                    case 1:     PhotometricInterpretation = GeoTiffPhotometricInterpretation.GeoTiffPhotometricInterpretationBlackIsZero;       break;
                                    case 2:     PhotometricInterpretation = GeoTiffPhotometricInterpretation.GeoTiffPhotometricInterpretationRGB;               break;
                                    case 3:     PhotometricInterpretation = GeoTiffPhotometricInterpretation.GeoTiffPhotometricInterpretationRGBPalette;         break;
                                    case 4:     PhotometricInterpretation = GeoTiffPhotometricInterpretation.GeoTiffPhotometricInterpretationTransparencyMask;  break;
                                    case 5:     PhotometricInterpretation = GeoTiffPhotometricInterpretation.GeoTiffPhotometricInterpretationCMYK;               break;
                                    case 6:     PhotometricInterpretation = GeoTiffPhotometricInterpretation.GeoTiffPhotometricInterpretationYCbCr;              break;
                                    case 8:     PhotometricInterpretation = GeoTiffPhotometricInterpretation.GeoTiffPhotometricInterpretationCIELab;             break;
                                    default:    PhotometricInterpretation = GeoTiffPhotometricInterpretation.GeoTiffPhotometricInterpretationUnknown;           break;
                                }
                                break;

                            case StripOffsetsTag:
                                // SHORT offsets fit two to the value field and LONG offsets only
                                // one, hence the different thresholds for jumping to an
                                // out-of-line list.
                                type = readUInt16();
                                count = checkedCount(readUInt32());
                                StripOffsets = new int[(int)count];
                                if (type == SHORT)
                                {
                                    if (count > 2)
                                    {
                                        long soOffset = readUInt32();
                                        fp.seek(soOffset);
                                    }
                                    for (int j = 0; j < count; j++)
                                    {
                                        StripOffsets[j] = readUInt16();
                                    }
                                }
                                else
                                {
                                    if (count > 1)
                                    {
                                        long soOffset = readUInt32();
                                        fp.seek(soOffset);
                                    }
                                    for (int j = 0; j < count; j++)
                                    {
                                        StripOffsets[j] = (int)readUInt32();
                                    }
                                }
                                numOfStripOffsets = (int)count;
                                break;

                            case SamplesPerPixel:
                                // Samples per pixel is a single SHORT taken from the value field.
                                fp.skipBytes(6);
                                numOfChannels = readUInt16();
                                break;

                            case StripByteCountsTag:
                                type = readUInt16();
                                count = checkedCount(readUInt32());
                                StripByteCounts = new int[(int)count];
                                // Same layout and thresholds as StripOffsets; each entry gives the
                                // stored byte length of the matching strip.
                                if (type == SHORT)
                                {
                                    if (count > 2)
                                    {
                                        long sbcOffset = readUInt32();
                                        fp.seek(sbcOffset);
                                    }
                                    for (int j = 0; j < count; j++)
                                    {
                                        StripByteCounts[j] = readUInt16();
                                    }
                                }
                                else
                                {
                                    if (count > 1)
                                    {
                                        long sbcOffset = readUInt32();
                                        fp.seek(sbcOffset);
                                    }
                                    for (int j = 0; j < count; j++)
                                    {
                                        StripByteCounts[j] = (int)readUInt32();
                                    }
                                }
                                numOfStripByteCounts = (int)count;
                                break;

                            case ModelPixelScaleTag:
                                type = readUInt16();
                                count = readUInt32();
                                // Only an exact x, y, z triple is accepted; any other count leaves
                                // ModelPixelScale at zeros and numOfModelPixelScale at zero.
                                if (count == 3)
                                {
                                    // With count fixed at 3, both branches follow the value field
                                    // as an offset, since three values exceed its 4 bytes at
                                    // either width.
                                    if (type == SHORT)
                                    {
                                        if (count > 2)
                                        {
                                            long offset = readUInt32();
                                            fp.seek(offset);
                                        }
                                    }
                                    else
                                    {
                                        if (count > 1)
                                        {
                                            long offset = readUInt32();
                                            fp.seek(offset);
                                        }
                                    }
                                    for (int j = 0; j < count; j++) {
                                        ModelPixelScale[j] = readDouble();
                                    }
                                    numOfModelPixelScale = (int) count;
                                }
                                break;

                            case PlanarConfig:
                                // Value 1 means chunky, interleaved samples; every other value,
                                // including invalid ones, is recorded as planar.
                                fp.skipBytes(6);
                                int pc = readUInt16();
                                if (pc == 1)
                                {
                                    PlanarConfiguration = GeoTiffPlanarConfiguration.GeoTiffPlanarConfigurationChunky;
                                }
                                else
                                {
                                    PlanarConfiguration = GeoTiffPlanarConfiguration.GeoTiffPlanarConfigurationPlanar;
                                }
                                break;

                            case ModelTiepointTag:
                                type = readUInt16();
                                // Each tiepoint is usually six doubles (raster I, J, K, then model
                                // X, Y, Z); with several tiepoints the list simply grows.
                                count = checkedCount(readUInt32());
                                ModelTiepoint = new double[(int)count];
                                if (type == SHORT)
                                {
                                    if (count > 2)
                                    {
                                        long offset = readUInt32();
                                        fp.seek(offset);
                                    }
                                }
                                else
                                {
                                    if (count > 1)
                                    {
                                        long offset = readUInt32();
                                        fp.seek(offset);
                                    }
                                }
                                for (int j = 0; j < count; j++) {
                                    ModelTiepoint[j] = readDouble();
                                }
                                numOfModelTiepoint = (int)count;
                                break;

                            case GeoKeyDirectoryTag:
                                type = readUInt16();
                                count = checkedCount(readUInt32());

                                if (type == SHORT)
                                {
                                    if (count > 2)
                                    {
                                        long gkdOffset = readUInt32();
                                        fp.seek(gkdOffset);
                                    }
                                }
                                else
                                {
                                    if (count > 1)
                                    {
                                        long gkdOffset = readUInt32();
                                        fp.seek(gkdOffset);
                                    }
                                }
                                // GeoKey directory entries are read but not kept
                                for (int j = 0; j < count; j++)
                                {
                                    readUInt16();
                                }
                                break;

                            case ExtraSamplesTag:
                                // Same SHORT-array layout as BitsPerSample: skip the type,
                                // validate the count, follow an offset when there are more than
                                // two values.
                                fp.skipBytes(2);
                                count = checkedCount(readUInt32());
                                ExtraSamples = new int[(int)count];
                                if (count > 2)
                                {
                                    long exsOffset = readUInt32();
                                    fp.seek(exsOffset);
                                }
                                for (int j = 0; j < count; j++) {
                                    ExtraSamples[j] = readUInt16();
                                }
                                numOfExtraSamples = (int)count;
                                break;

                            case GeoAsciiParamsTag:
                                type = readUInt16();
                                count = checkedCount(readUInt32());
                                // Starts empty so a zero count yields an empty string rather than
                                // null.
                                GeoAsciiParams = "";
                                if (type == SHORT)
                                {
                                    if (count > 2)
                                    {
                                        long offset = readUInt32();
                                        fp.seek(offset);
                                    }
                                }
                                else
                                {
                                    if (count > 1)
                                    {
                                        long offset = readUInt32();
                                        fp.seek(offset);
                                    }
                                }
                                for (int j = 0; j < count; j++)
                                {
                                    // Each byte is masked to 0..255 and widened to a char, so the
                                    // string holds one char per byte, including any NUL bytes the
                                    // count covers.
                                    char paramChar = (char) (fp.readByte() & 0xFF);
                                    GeoAsciiParams += paramChar;
                                }
                                numOfGeoAsciiParams = (int)count;
                                break;

                            case SampleFormatTag:
                                fp.skipBytes(2);
                                // Codes 1, 2 and 3 map to UInt32, Int32 and Float; the enum names
                                // reflect how readValue treats them, while the actual width comes
                                // from BitsPerSample.
                                count = checkedCount(readUInt32());
                                SampleFormat = new GeoTiffSampleFormat[(int)count];
                                if (count > 2)
                                {
                                    long sfOffset = readUInt32();
                                    fp.seek(sfOffset);
                                }
                                for (int j = 0; j < count; j++)
                                {
                                    int sfCode = readUInt16();
                                    switch (sfCode)
                                    {
                                        case 1:
                                            SampleFormat[j] = GeoTiffSampleFormat.GeoTiffSampleFormatUInt32;
                                            break;

                                        case 2:
                                            SampleFormat[j] = GeoTiffSampleFormat.GeoTiffSampleFormatInt32;
                                            break;

                                        case 3:
                                            SampleFormat[j] = GeoTiffSampleFormat.GeoTiffSampleFormatFloat;
                                            break;

                                        default:
                                            SampleFormat[j] = GeoTiffSampleFormat.GeoTiffSampleFormatUnknown;
                                            break;
                                    }
                                }
                                numOfSampleFormats = (int)count;
                                break;
                        }
                        // Always advances by one fixed-size entry, wherever the handler left the
                        // file pointer.
                        entryOffst += 12;
                    }
                    // The 4-byte offset of the next directory sits just past the last entry.
                    fp.seek(entryOffst);
                    IFDoffset = readUInt32();
                    // later directories hold reduced-resolution images
                    break;
                }
            }

            // Compute image bounds
            if (numOfModelTiepoint > 4)
            {
                // Model X and Y at indices 3 and 4 become the top-left corner; e.g. X 500000, Y
                // 4600000, Width 1000, Height 800, scale 10 gives right 510000 and bottom 4592000.
                BoundsMTP.left = ModelTiepoint[3];
                BoundsMTP.top = ModelTiepoint[4];
                BoundsMTP.right = BoundsMTP.left + Width * ModelPixelScale[0];
                BoundsMTP.bottom = BoundsMTP.top - Height * ModelPixelScale[1];
            }

        }
        catch (FileNotFoundException e)
        {
            // Nothing was opened, so there is nothing to close.
            fp = null;
            e.printStackTrace();
        } catch (IOException e) {
            // Read helpers swallow their own errors, so an IOException here comes from
            // checkedCount or from the seeks, skips and raw byte reads done directly in the
            // constructor; the handle is closed and nulled so fileIsOpen reports false.
            if (fp != null)
            {
                try { fp.close(); } catch (IOException closeError) {}
            }
            fp = null;
            e.printStackTrace();
        }
    }

    // an entry cannot hold more values than the file has bytes
    private int checkedCount(long count) throws IOException {
        // Rejects counts that are negative, which a big-endian value at or above 2^31 becomes in
        // readUInt32, and counts larger than the file length, before they size an array.
        if (count < 0 || count > fp.length())
            throw new IOException("Invalid TIFF entry count: " + count);
        return (int) count;
    }

    /**
     * Reverses the four bytes of a float: it is written big-endian, ByteBuffer's default, and read
     * back little-endian, so bytes 01 02 03 04 come back as 04 03 02 01.
     */
    private float big2littleFloat(float i) {
        byte[] bytes = new byte[4];
        ByteBuffer.wrap(bytes).putFloat(i);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    // converts a big endian double to a little endian double
    private double big2littleDouble(double i) {
        // Same round trip as big2littleFloat with eight bytes; the bits are reinterpreted rather
        // than converted, so a little-endian double only becomes meaningful after this swap.
        byte [] bytes = new byte[8];
        ByteBuffer.wrap(bytes).putDouble(i);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    /**
     * RandomAccessFile reads big-endian, so little-endian files need the swap; any read failure,
     * including end of file, yields 0, which callers cannot tell apart from a stored zero.
     */
    private int readUInt16()
    {
        int uint16 = 0;

        try
        {
            uint16 = fp.readUnsignedShort();
            if (endianess == GeoTiffEndiannes.GeoTiffLittleEndian)
                uint16 = big2littleShort(uint16);
        }
        catch (IOException e)
        {
            uint16 = 0x0000;
        }
        return uint16;
    }

    private long readUInt32()
    {
        long uint32 = 0;
        try
        {
            // readInt is signed, so without a swap the widened long is negative for values at or
            // above 2^31; the little-endian path always yields 0 to 2^32-1.
            uint32 = (long) fp.readInt();
            if (endianess == GeoTiffEndiannes.GeoTiffLittleEndian)
                uint32 = big2littleInt(uint32);
        }
        catch (IOException e)
        {
            uint32 = (long)0x00000000;
        }
        return uint32;
    }

    /**
     * Signed variant: the swapped bits are narrowed back to int so the sign is kept, e.g. bytes FF
     * FF FF FF in a little-endian file give -1.
     */
    private long readInt32()
    {
        long int32 = 0x00000000L;
        try
        {
            int32 = (long)fp.readInt();
            if (endianess == GeoTiffEndiannes.GeoTiffLittleEndian)
                int32 = (int) big2littleInt(int32);
        }
        catch (IOException e)
        {
            int32 = 0x00000000;
        }
        return int32;
    }

    /**
     * Like the other helpers, returns 0 on any read failure rather than throwing.
     */
    private float readFloat()
    {
        float value = 0.0f;
        try
        {
            value = fp.readFloat();
            if (endianess == GeoTiffEndiannes.GeoTiffLittleEndian)
                value = big2littleFloat(value);
        }
        catch (IOException e)
        {
            value = 0.0f;
        }
        return value;
    }

    /**
     * Tiepoint and pixel-scale values come through here.
     */
    private double readDouble()
    {
        double value = 0.0;
        try
        {
            value = fp.readDouble();
            if (endianess == GeoTiffEndiannes.GeoTiffLittleEndian)
                value = big2littleDouble(value);
        }
        catch (IOException e)
        {
            value = 0.0;
        }
        return value;
    }

    /**
     * Relies on BoundsMTP from the constructor; converts the top-left and bottom-right corners
     * through JNIBridge.mt2wgs, reusing the same two point objects, and copies each result's x and
     * y into BoundsWGS.
     */
    public void computeWGSBounds()
    {
        stMapPoint Pmtp = new stMapPoint();
        stMapPoint Pwgs = new stMapPoint();

        // Top-left point
        Pmtp.x = BoundsMTP.left;
        Pmtp.y = BoundsMTP.top;
        JNIBridge.mt2wgs(Pmtp, Pwgs);
        BoundsWGS.left = Pwgs.x;
        BoundsWGS.top = Pwgs.y;

        // Bottom-right point
        Pmtp.x = BoundsMTP.right;
        Pmtp.y = BoundsMTP.bottom;
        JNIBridge.mt2wgs(Pmtp, Pwgs);
        BoundsWGS.right = Pwgs.x;
        BoundsWGS.bottom = Pwgs.y;
    }

    /**
     * True after a successful parse and also after an unrecognized header; false once any I/O
     * error occurred during construction.
     */
    public Boolean fileIsOpen()
    {
        return (fp != null);
    }

    /**
     * Returns 0 when the row or column is past the image, when a seek or byte read fails, or when
     * the sample format is Unknown and no switch case runs.
     */
    public double readValue(int row, int col) {
        double value = 0;
        long stripNumber;
        long linePosition;
        long offset;

        if (row < Height && col < Width)
        {
            // Without a RowsPerStrip tag the image is treated as a single strip of Height rows.
            int rowsPerStrip = (RowsPerStrip > 0) ? RowsPerStrip : Height;
            stripNumber = row / rowsPerStrip;
            linePosition = row % rowsPerStrip;
            offset = StripOffsets[(int)stripNumber] + (linePosition * Width + col) * BitDepth/8 + ChannelOffset[activeChannel];
            try {
                fp.seek(offset);

                long pI = 0;
                float pF = 0.0f;
                int bits = BitsPerSample[activeChannel];
                // Without a SampleFormat tag, samples are read as unsigned integers.
                GeoTiffSampleFormat format = (SampleFormat != null) ? SampleFormat[activeChannel] : GeoTiffSampleFormat.GeoTiffSampleFormatUInt32;
                switch (format) {
                    case GeoTiffSampleFormatUInt32:
                        // 8 and 16 bits are read at that width, and any other width as 32 bits.
                        if (bits == 8)
                            pI = fp.readUnsignedByte();
                        else if (bits == 16)
                            pI = readUInt16();
                        else
                            pI = readUInt32();
                        value = pI;
                        break;

                    case GeoTiffSampleFormatInt32:
                        if (bits == 8)
                            pI = fp.readByte();
                        else if (bits == 16)
                            pI = (short) readUInt16();
                        else
                            pI = readInt32();
                        value = pI;
                        break;

                    case GeoTiffSampleFormatFloat:
                        // Always reads a 32-bit float, regardless of BitsPerSample.
                        pF = readFloat();
                        value = pF;
                        break;
                }
            }
            catch (IOException e)   {}
        }
        return value;
    }

    public Rect2Ddouble getCellBounds(int row, int col)
    {
        Rect2Ddouble cellBounds = new Rect2Ddouble();

        // Pure arithmetic on BoundsMTP and the scale, with no file access or range check; e.g.
        // left 500000, scale 10, col 3 spans 500030 to 500040, and rows step downward from top.
        cellBounds.left = BoundsMTP.left + col * ModelPixelScale[0];
        cellBounds.top = BoundsMTP.top - row * ModelPixelScale[1];
        cellBounds.right = cellBounds.left + ModelPixelScale[0];
        cellBounds.bottom = cellBounds.top - ModelPixelScale[1];

        return cellBounds;
    }

    // convert a big endian 32 bit int to a little endian 32 bit int
    private long big2littleInt(long i) {
        // Swaps the low four bytes: 0x12345678 becomes 0x78563412. Masking the top byte after the
        // shift drops sign extension, so the result always lies between 0 and 2^32-1.
        return ((i&0X00000000000000FF)<<24) + ((i&0x000000000000FF00)<<8) + ((i&0x0000000000FF0000)>>8) + ((i>>24)&0x00000000000000FF);
    }

    // convert a big endian 16 bit short to a little endian 16 bit short
    private int big2littleShort(int i) {
        // Swaps the two low bytes: 0x1234 becomes 0x3412; input from readUnsignedShort is always
        // 0..65535.
        return ((i&0xFF)<<8) + ((i&0xFF00)>>8);
    }


    // GeoTiff structures for information extraction
    // ---------------------------------------------
    public enum GeoTiffEndiannes {
        /**
         * Also the state after a failed signature match; the read helpers swap only for
         * little-endian, so unknown data is read as big-endian.
         */
        GeoTiffUnknownEndian,
        GeoTiffLittleEndian,
        /**
         * Set for the second header signature; values are used in file order, just as Java's
         * big-endian reads return them.
         */
        GeoTiffBifEndian
    }

    /**
     * readValue uses the bit width as well, so UInt32 also covers 8- and 16-bit unsigned samples
     * and Int32 the signed ones.
     */
    public enum GeoTiffSampleFormat {
        GeoTiffSampleFormatUnknown,
        GeoTiffSampleFormatUInt32,
        GeoTiffSampleFormatInt32,
        GeoTiffSampleFormatFloat,
    }

    /**
     * Unknown remains only when the file has no PlanarConfiguration tag.
     */
    public enum GeoTiffPlanarConfiguration {
        GeoTiffPlanarConfigurationUnknown,
        GeoTiffPlanarConfigurationChunky,
        GeoTiffPlanarConfigurationPlanar
    }

    /**
     * File codes 0 to 6 and 8 map in order to the constants after Unknown.
     */
    public enum GeoTiffPhotometricInterpretation {
        GeoTiffPhotometricInterpretationUnknown,
        GeoTiffPhotometricInterpretationWhiteIsZero,
        GeoTiffPhotometricInterpretationBlackIsZero,
        GeoTiffPhotometricInterpretationRGB,
        GeoTiffPhotometricInterpretationRGBPalette,
        GeoTiffPhotometricInterpretationTransparencyMask,
        GeoTiffPhotometricInterpretationCMYK,
        GeoTiffPhotometricInterpretationYCbCr,
        GeoTiffPhotometricInterpretationCIELab
    }

    /**
     * File codes 1 to 6 and 32773 map in order to the constants after Unknown.
     */
    public enum GeoTiffCompression {
        GeoTiffCompressionUnknown,
        GeoTiffCompressionUncompressed,
        GeoTiffCompressionCCITT1D,
        GeoTiffCompressionGroup3Fax,
        GeoTiffCompressionGroup4Fax,
        GeoTiffCompressionLZW,
        GeoTiffCompressionJPEG,
        GeoTiffCompressionPackBits,
    }

}
