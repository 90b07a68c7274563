/*
 * Decodes standard Base64 text held as ASCII bytes, used to recover CloudChecker's stored strings.
 * It strips trailing '=' padding, sizes the output from the count of four-character groups, then
 * turns each group into up to three bytes through a lookup table filled once in the static
 * initializer. Input is assumed to be a whole number of groups made only of alphabet characters.
 */
package com.renredor.cloudav;

final class Base64Decoder {
    static byte[] decode( final byte[] encoded ) {
        byte[] decoded;
        if ( encoded.length != 0 ) {
            int paddings;
            // Number of four-character groups; each decodes to three bytes less one per '=' it
            // ends with.
            int temp = encoded.length / 4;
            int encodedLength = encoded.length;
            while( true ) {
                // Walks back over trailing '=' so encodedLength counts only data characters; input
                // made entirely of '=' returns an empty array.
                if ( encoded[ encodedLength - 1 ] != '=' ) {
                    paddings = temp;
                    break;
                } else {
                    if ( --encodedLength  == 0 ) {
                        return new byte[ 0 ];
                    }
                }
            }
            // Data characters minus one per group gives the byte count: one group ending in a
            // single '=' has 3 data characters and yields 3 - 1 = 2 bytes, a full group 4 - 1 = 3,
            // and a group ending in '==' 2 - 1 = 1.
            byte dataBuffer[] = new byte[ encodedLength - paddings ];
            for( int i = 0, j = 0; i < paddings; i++, j += 3 ) {
                int k = i << 2;
                int l = j;
                byte c3 = encoded[ k + 2 ];
                byte c4 = encoded[ k + 3 ];
                byte c1 = decodeTable[ encoded[ k ] ];
                byte c2 = decodeTable[  encoded[  k + 1 ] ];
                // Only the last group can carry padding: '=' in the third place leaves one output
                // byte, '=' only in the fourth leaves two.
                if ( c3 ==  '=' || c4 ==  '=' ) {
                    if ( c3 ==  '=' ) {
                        dataBuffer[ l ] = ( byte ) ( c2 >> 4 | c1  << 2 );
                    } else
                        if ( c4 ==  '=' ) {
                            c3 = decodeTable[ c3 ];
                            dataBuffer[ l ] = ( byte ) ( c2 >> 4  | c1 << 2 );
                            dataBuffer[ l + 1 ] = ( byte ) ( ( c2 & 0xf )  << 4 | c3 >> 2 & 0xf );
                        }
                } else {
                    c3 = decodeTable[ c3 ];
                    c4 = decodeTable[ c4 ];
                    dataBuffer[ l ] = ( byte ) ( c1  << 2 | c2 >> 4 );
                    dataBuffer[ l + 1 ] = ( byte ) ( ( c2 & 0xf )  << 4| c3 >> 2 & 0xf );
                    // A full group packs the low two bits of c3 above all six bits of c4; the cast
                    // keeps only the low eight bits.
                    dataBuffer[ l + 2 ] = ( byte ) ( c3  << 6 | c4 );
                }
                
            }
            decoded = dataBuffer;
        } else {
            decoded = new byte[ 0 ];
        }
        return( decoded );
    }
    private static final byte[] decodeTable;
    private static final byte[] encodeTable;
    static {
        // Any character outside the alphabet maps to -1; the table is indexed by character code,
        // covering 0 to 254.
        decodeTable = new byte[ 255 ];
        encodeTable = new byte[ 64 ];
        for( int i = 0; i < 255; i++ ) {
            decodeTable[ i ] = -1;
        }
        // Fills the alphabet order: A-Z map to 0-25, a-z to 26-51, 0-9 to 52-61, then '+' to 62
        // and '/' to 63.
        for( int i = 'Z'; i >= 'A'; i-- ) {
            decodeTable[ i ] = ( byte ) ( i - 65 );
        }
        for( int i = 'z'; i >= 'a'; i-- ) {
            decodeTable[ i ] = ( byte ) ( ( i - 97 ) + 26 );
        }
        for( int i = '9'; i >= '0'; i-- ) {
            decodeTable[ i ] = ( byte ) ( ( i - 48 ) + 52 );
        }
        decodeTable[ '+' ] = 62;
        decodeTable[ '/' ] = 63;
        for( int i = 0; i <= 25; i++ ) {
            encodeTable[ i ] = ( byte ) ( 65 + i );
        }
        int i = 0;
        for( int j = 26; j <= 51; j++ ) {
            encodeTable[ j ] = ( byte ) ( 97 + i );
            i++;
        }
        i = 0;
        for( int j = 52; j <= 61; j++ ) {
            encodeTable[ j ] = ( byte ) ( 48 + i );
            i++;
        }
        encodeTable[ 62 ] = 43;
        encodeTable[ 63 ] = 47;
    }
}
