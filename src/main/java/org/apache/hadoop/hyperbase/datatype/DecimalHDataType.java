/*
 * Encodes a nullable BigDecimal into a fixed 23-byte form and decodes it back. encodeDecimal trims
 * the value with normalizeDecimal, sizes it with getEncodeDecimalLength and lets toBytes write the
 * rest after the flag byte. toBytes writes an exponent byte, then base-100 digit bytes, then a
 * terminal byte for negatives; the number of bytes it used goes in the last byte. decodeDecimal
 * reads that count, and toBigDecimal rebuilds the unscaled value and scale, reading the sign from
 * bit 0x80 of the exponent byte.
 */
package org.apache.hadoop.hyperbase.datatype;

import com.google.common.math.LongMath;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

public class DecimalHDataType extends FixedLengthDataType<BigDecimal> {

  public static final int MAX_PRECISION = 38;
  public static final int MAX_SCALE = 38;

  /**
   * The only byte written for zero. toBigDecimal tests for it, with length 1, before reading the
   * sign, because it also has bit 0x80 set.
   */
  protected static final byte ZERO_BYTE = (byte)-128;
  protected static final BigInteger ONE_HUNDRED = BigInteger.valueOf(100);
  protected static final int POS_DIGIT_OFFSET = 1;
  protected static final BigInteger MAX_LONG = BigInteger.valueOf(Long.MAX_VALUE);
  protected static final BigInteger MIN_LONG = BigInteger.valueOf(Long.MIN_VALUE);
  protected static final int NEG_DIGIT_OFFSET = 101;
  protected static final int EXP_BYTE_OFFSET = 65;
  /**
   * Positive digit pairs are stored as pair plus 1 (1 to 100) and negative ones as pair plus 101
   * (within 2 to 101), so 102 can't be mistaken for a digit.
   */
  protected static final byte NEG_TERMINAL_BYTE = (byte)102;
  protected static final int MAX_BIG_DECIMAL_BYTES = 21;

  protected static final int TAILER_LENGTH =1;

  /**
   * One flag byte, at most 21 exponent and digit bytes, and one tail byte holding the count.
   */
  protected static final int  FIXED_ENCOD_LENGTH = 23;

  /**
   * Equals Long.MAX_VALUE / 1000; once the running long reaches it, toBigDecimal stops adding
   * pairs to a long.
   */
  protected static final long MAX_LONG_FOR_DESERIALIZE = 9223372036854775L;


  private int precision = 10;
  private int scale = 2;

  public DecimalHDataType(HyperbaseProtos.PrimaryDataType primaryDataType) {
    super(primaryDataType);

    if (null != primaryDataType) {
      this.precision = primaryDataType.getDecimalType().getPrecision();
      this.scale = primaryDataType.getDecimalType().getScale();
    }
  }

  public DecimalHDataType(int precision, int scale) {
    super(null);
    this.precision = precision;
    this.scale = scale;
  }

  @Override
  public DataType getDataType() {
    return DataType.DECIMAL;
  }

  @Override
  public int getEncodeLength(BigDecimal decimal) {
    return FIXED_ENCOD_LENGTH;
  }

  public int getPrecision() {
    return this.precision;
  }

  public int getScale() {
    return this.scale;
  }

  public byte[] encode(BigDecimal decimal) {
    return encodeDecimal(decimal,precision,scale);
  }

  /**
   * Pins the encoded length at 23 so the count is read from the value's own tail byte, not from
   * the end of the array. Overriding both decode methods also keeps BaseHDataType's pair from
   * calling each other.
   */
  @Override
  public BigDecimal decode(byte[] bytes, int offset) throws DataMayCorruptException {
    return decode(bytes,offset,getEncodeLength(null));
  }

  @Override
  public BigDecimal decode(byte[] bytes, int offset, int encodedLength) throws DataMayCorruptException {
    try {
      return decodeDecimal(bytes,offset,encodedLength);
    } catch (Exception e) {
      throw new DataMayCorruptException(e);
    }

  }

  /**
   * Example: 10.2 (precision 3, scale 1) gives 1 + (3+1+1)/2 = 3 bytes, and -10.2 gives 4.
   */
  private static int getEncodeDecimalLength(BigDecimal decimal, int precision, int scale) {
    assert null != decimal;
    // Zero takes a single byte. Otherwise one exponent byte plus two digits per byte;
    // negative values get one more byte for the terminal byte.
    int signum = decimal.signum();
    if (signum == 0) {
      return 1;
    }

    return (signum < 0 ? 2 : 1) + (decimal.precision()+1+(decimal.scale()%2==0 ? 0 : 1))/2;
  }

  public static byte[] encodeDecimal(BigDecimal decimal, int precision, int scale)
  {
    // encodeDecimal passes allowRounding false, so any value normalizeDecimal rejects against the
    // 38-digit limits is stored as the null marker.
    decimal = normalizeDecimal(decimal,false,precision,scale);
    if(null == decimal) {
      return getNullDecimal();
    }
    int length = getEncodeDecimalLength(decimal,precision,scale);

    byte [] bs = new byte[FIXED_ENCOD_LENGTH];
    // Offset 1 skips the null flag, which stays 0 for non-null values.
    // The length toBytes used, clamped for long negatives, is stored last so the decoder can read
    // the digit count before parsing.
    bs[bs.length-TAILER_LENGTH] = (byte) toBytes(decimal, bs, 1, length);
    return bs;
  }

  /**
   * Writes the exponent byte at offset, then writes digit bytes backwards from offset+length,
   * lowest first, and returns the byte count. Trace for 10.2 (unscaled 102, scale 1, length 3):
   * the odd scale gives expOffset 1, and scale becomes 1-2 = -1. The exponent is 65 with bit 0x80,
   * C1. The digit 2 is written as 2*10+1 = 21 and the pair 10 as 11, giving C1 0B 15.
   */
  private static int toBytes(BigDecimal value, byte[] result, int offset, int length) {
    int signum = value.signum();
    if (signum == 0) {
      result[offset] = ZERO_BYTE;
      return 1;
    }
    int index = offset + length;
    int scale = value.scale();
    // Non-zero for an odd scale: the lowest byte then holds a single digit
    int expOffset = scale % 2 * (scale < 0 ? -1 : 1);
    int multiplyBy, digitOffset;
    BigInteger divideBy;
    if (expOffset==0) {
      multiplyBy = 1;
      divideBy = ONE_HUNDRED;
    } else {
      multiplyBy = 10;
      divideBy = BigInteger.TEN;
    }
    BigInteger compareAgainst;
    if (signum == 1) {
      digitOffset = POS_DIGIT_OFFSET;
      compareAgainst = MAX_LONG;
      // Raises the scale by two for each digit byte after the first, so the exponent describes the
      // leading pair. The negative branch also leaves out the terminal byte.
      scale -= (length - 2) * 2;
      byte exponent = (byte)(-(scale+expOffset)/2 + EXP_BYTE_OFFSET | 0x80);
      result[offset] = exponent;
    } else {
      compareAgainst = MIN_LONG;
      digitOffset = NEG_DIGIT_OFFSET;
      scale -= (length - 2 - 1) * 2;
      // Inverts the positive-style exponent and masks it to 7 bits, so negative exponents keep bit
      // 0x80 clear and a larger exponent gives a smaller byte; -10.2 gets 0x3E.
      byte exponent = (byte)((~(byte)(-(scale+expOffset)/2 + EXP_BYTE_OFFSET + 128)) & 0x7f);
      result[offset] = exponent;
      // The terminal byte is only written when it fits
      if (length <= MAX_BIG_DECIMAL_BYTES) {
        index--;
        result[index] = NEG_TERMINAL_BYTE;
      } else {
        // Clamp to the maximum length, without a terminal byte
        length = MAX_BIG_DECIMAL_BYTES;
        index = offset + length;
      }
    }
    BigInteger bi = value.unscaledValue();
    // Use BigInteger math while the number is outside the long range
    while (bi.compareTo(compareAgainst) * signum > 0) {
      BigInteger[] quotientAndRemainder = bi.divideAndRemainder(divideBy);
      bi = quotientAndRemainder[0];
      int digit = quotientAndRemainder[1].intValue();
      index--;
      result[index] = (byte)(digit * multiplyBy + digitOffset); // Scale for desired byte range
      // Only the lowest byte can hold a single digit (times 10, for an odd scale); every later
      // byte holds a full pair.
      multiplyBy = 1;
      divideBy = ONE_HUNDRED;
    }
    // The remaining digits fit in a long
    long l = bi.longValue();
    do {
      // we use 100 as the divisor because we encode 2 digits per byte
      long divBy = 100/multiplyBy;
      // For negatives the remainder is 0 or below. Example: -102 with an odd scale writes
      // -2*10+101 = 81, then -10+101 = 91.
      long digit = l % divBy;
      l = l / divBy;
      index--;
      result[index] = (byte)(digit * multiplyBy + digitOffset); // Scale for desired byte range
      multiplyBy = 1;
    } while (l != 0);
    return length;
  }


  /**
   * After skipping the flag, offset + encodedLength - 1 is the window's last byte, which holds the
   * count; for 10.2 encoded at offset 0 that is byte 22, holding 3.
   */
  public static BigDecimal decodeDecimal(byte[] bytes, int offset, int encodedLength) {
    if(HDataTypeUtil.isNullPrimaryData(bytes,offset)) {
      return null;
    }
    offset++;
    encodedLength--;
    int length = bytes[offset + encodedLength - TAILER_LENGTH];
    return toBigDecimal(bytes, offset, length);
  }

  /**
   * Trace for C1 0B 15, length 3: the sign is positive and the scale is (65-65)*-2 = 0. The low
   * byte gives 21-1 = 20, which ends in 0, so l = 2, the scale becomes -1 and the multiplier 10.
   * The next byte gives 11-1 = 10, adding 100 for l = 102. Finally scale += 2 gives 102 at scale
   * 1, which is 10.2.
   */
  private static BigDecimal toBigDecimal(byte[] bytes, int offset, int length) {
    if (length == 1 && bytes[offset] == ZERO_BYTE) {
      return BigDecimal.ZERO;
    }

    int signum = ((bytes[offset] & 0x80) == 0) ? -1 : 1;
    long l;
    int digitOffset;
    int begIndex = offset+1;

    long multiplier = ONE_HUNDRED.longValue();

    // Calc decimal scale
    int scale;
    int index;

    if (signum == 1) {
      scale = (byte)(((bytes[offset] & 0x7f) - EXP_BYTE_OFFSET) * -2);
      index = offset + length;
      digitOffset = POS_DIGIT_OFFSET;
    } else {
      scale = (byte)(((~bytes[offset]-EXP_BYTE_OFFSET - 128) & 0x7f) * -2);
      index = offset + length - (bytes[offset + length - TAILER_LENGTH] == NEG_TERMINAL_BYTE ? 1 : 0);
      digitOffset = -NEG_DIGIT_OFFSET;
    }

    length = index - offset;
    index--;
    l = (bytes[index] * signum - digitOffset);

    // A lowest pair ending in 0 is the lone digit that an odd scale stored times 10; dividing it
    // off and lowering the scale by one reverses that.
    if (l % 10 == 0) {
      scale -= 1;
      l /= 10;
      multiplier = 10;
    }

    while (index > begIndex) {
      // Stops before the long could overflow. The multiplier, already raised for the next byte, is
      // lowered here and raised again before the BigInteger loop, so that byte keeps its weight.
      if (l >= MAX_LONG_FOR_DESERIALIZE || multiplier >= Long.MAX_VALUE / 100) {
        multiplier = LongMath.divide(multiplier, 100, RoundingMode.UNNECESSARY);
        break;
      }
      index--;
      int digit100 = bytes[index] * signum - digitOffset;
      l += digit100 * multiplier;
      multiplier = LongMath.checkedMultiply(multiplier,100);
    }

    BigInteger bi;

    if (index > begIndex) {
      bi = BigInteger.valueOf(l);
      BigInteger biMultiplier = BigInteger.valueOf(multiplier).multiply(ONE_HUNDRED);

      do {
        index--;
        int digit100 = bytes[index] * signum - digitOffset;
        bi = bi.add(biMultiplier.multiply(BigInteger.valueOf(digit100)));
        biMultiplier = biMultiplier.multiply(ONE_HUNDRED);
      }
      while (index > begIndex);

      if (signum == -1) {
        bi = bi.negate();
      }
    }
    else {

      bi = BigInteger.valueOf(l*signum);
    }
    // Reverses the encoder's scale shift. For negatives, length was recounted without the terminal
    // byte, so length - 2 matches the encoder's length - 2 - 1.
    scale += (length - 2) * 2;
    return new BigDecimal(bi, scale);
  }


  public static byte[] getNullDecimal(){
    byte[] bs = new byte[FIXED_ENCOD_LENGTH];
    bs[0]=(byte)-128;
    return bs;
  }

  @Override
  public HyperbaseProtos.PrimaryDataType toPb() {
      return HyperbaseProtos.PrimaryDataType.newBuilder()
        .setClassName(this.getClass().getName())
        .setDecimalType(HyperbaseProtos.DecimalTypeInfo.newBuilder().
                                setPrecision(this.precision).
                                setScale(this.scale)).
         build();
  }

  public static void main(String[] args) {
      BigDecimal bd = new BigDecimal("10.2");
      byte[] bs  = encodeDecimal(bd,10,2);
      System.out.println(Bytes.toHex(bs)+" \t"+bs.length);
      bd = decodeDecimal(bs,0,bs.length);
      System.out.println(bd);

      bd = new BigDecimal("10.20");
      bs  = encodeDecimal(bd,10,2);
      System.out.println(Bytes.toHex(bs)+" \t"+bs.length);
      bd = decodeDecimal(bs,0,bs.length);
      System.out.println(bd);

      bd = new BigDecimal("10.200");
      bs  = encodeDecimal(bd,10,2);
      System.out.println(Bytes.toHex(bs)+" \t"+bs.length);
      bd = decodeDecimal(bs,0,bs.length);
      System.out.println(bd);


      bd = new BigDecimal("102");
      bs  = encodeDecimal(bd,10,2);
      System.out.println(Bytes.toHex(bs)+" \t"+bs.length);
      bd = decodeDecimal(bs,0,bs.length);
      System.out.println(bd);

      bd = new BigDecimal("-10.2");
      bs  = encodeDecimal(bd,10,2);
      System.out.println(Bytes.toHex(bs)+" \t"+bs.length);
      bd = decodeDecimal(bs,0,bs.length);
      System.out.println(bd);

      bd = new BigDecimal("-102");
      bs  = encodeDecimal(bd,10,2);
      System.out.println(Bytes.toHex(bs)+" \t"+bs.length);
      bd = decodeDecimal(bs,0,bs.length);
      System.out.println(bd);


      bd = new BigDecimal("999.99999999999999999999999999999999999");

      bs  = encodeDecimal(bd,10,2);
      System.out.println(Bytes.toHex(bs)+" \t"+bs.length);
      bd = decodeDecimal(bs,0,bs.length);
      System.out.println(bd);


    }
    /**
     * Returns null for null input, for precision or scale arguments over 38, and for values with
     * more than 38 integer digits. Without rounding it also returns null when the value has more
     * than 38 significant digits or a scale over 38. Otherwise it strips trailing zeros, so 10.20
     * and 10.200 encode like 10.2.
     */
    private static BigDecimal normalizeDecimal(BigDecimal decimal, boolean allowRounding, int precision, int scale)
    {
      if (null == decimal)
       return null;

      // check the overflows
      if ((precision > MAX_PRECISION)
		 || (scale > MAX_SCALE)) {
         return null;
      }

      int intDigits = decimal.precision() - decimal.scale();
      if (intDigits > MAX_PRECISION)
      {
        return null;
      }

      // fixup the scale to its max known length
      int maxScale = Math.min(MAX_SCALE, Math.min(MAX_SCALE - intDigits, decimal.scale()));
      if (decimal.scale() > maxScale)
      {
        if (allowRounding) {
          decimal = decimal.setScale(maxScale, RoundingMode.HALF_UP);
          decimal = trim(decimal);

        } else {
          decimal = null;
        }
      }

      // Trim trailing zeros
      if (decimal != null)
        decimal = decimal.stripTrailingZeros();

      return decimal;
    }

    private static BigDecimal trim(BigDecimal d) {
        if (d.compareTo(BigDecimal.ZERO) == 0) {
          d = BigDecimal.ZERO;
        } else {
          d = d.stripTrailingZeros();
          if (d.scale() < 0) {
            d = d.setScale(0);
          }
        }
        return d;
    }
}
