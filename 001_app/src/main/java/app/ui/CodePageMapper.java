/*
 * Lets CsvReader read raw bytes in its byte-stream mode by turning each byte into a character
 * code. A switch gives the accented letters and signs their Latin-1 codes and replaces line and
 * corner drawing codes with '|', '-' or '+'. Any code it does not list is handed back unchanged.
 */
package app.ui;

public class CodePageMapper {
  // Convierte un código de página DOS a Latin-1; los caracteres de dibujo de cuadros se aproximan con '|', '+' y '-'.
  public static int toLatin1(int cp1252) {
    // Everything below 0x80 is shared ASCII and passes through. This also keeps the -1 that
    // InputStream.read returns at end of stream, so the reader still sees the end of input.
    if (cp1252 < 0x80) { return cp1252; }
    
    switch (cp1252) {
    case 0x80: return 'Ç';
    case 0x81: return 'ü';
    case 0x82: return 'é';
    case 0x84: return 'ä';
    case 0x85: return 'à';
    case 0x87: return 'ç';
    case 0x89: return 'ë';
    case 0x8A: return 'è';
    case 0x8B: return 'ï';
    case 0x8D: return 'ì';
    case 0x8E: return 'Ä';
    case 0x90: return 'É';
    case 0x94: return 'ö';
    case 0x95: return 'ò';
    case 0x97: return 'ù';
    case 0x99: return 'Ö';
    case 0x9A: return 'Ü';
    case 0xA0: return 'á';
    case 0xA1: return 'í';
    case 0xA2: return 'ó';
    case 0xA3: return 'ú';
    case 0xA4: return 'ñ';
    case 0xA5: return 'Ñ';
    case 0xA6: return 'ª';
    case 0xA7: return 'º';
    case 0xA8: return '¿';
    case 0xA9: return '®';
    case 0xAB: return '½';
    case 0xAC: return '¼';
    case 0xAD: return '¡';

    case 0xB3: return '|';
    case 0xB4: return '|';
    case 0xB5: return 'Á';
    case 0xB7: return 'À';
    case 0xB8: return '©';
    case 0xB9: return '|';
    case 0xBA: return '|';
    case 0xBB: return '+';
    case 0xBC: return '+';
    case 0xBF: return '+';   
    
    case 0xC0: return '+';
    case 0xC1: return '-';
    case 0xC2: return '-';
    case 0xC3: return '|';
    case 0xC4: return '-';
    case 0xC5: return '+';
    case 0xC8: return '+';
    case 0xC9: return '+';
    case 0xCA: return '-';
    case 0xCB: return '-';
    case 0xCC: return '|';
    case 0xCD: return '-';
    case 0xCE: return '+';
    
    case 0xD3: return 'Ë';
    case 0xD4: return 'È';
    case 0xD6: return 'Í';
    case 0xD8: return 'Ï';
    case 0xD9: return '+';
    case 0xDA: return '+';
    case 0xDE: return 'Ì';
    
    case 0xE0: return 'Ó';
    case 0xE3: return 'Ò';
    case 0xE9: return 'Ú';
    case 0xEB: return 'Ù';
    case 0xEF: return '´';
    
    case 0xF3: return '¾';
    case 0xF8: return '°';
    case 0xF9: return '¨';
    case 0xFA: return '·';
    case 0xFB: return '¹';
    case 0xFC: return '³';
    case 0xFD: return '²';
    case 0xFF: return ' ';
    
    // An unlisted code such as 0x83 is returned as is, so it reads as the Latin-1 character with
    // that number.
    default: return cp1252;
    }
  }
}
