package rs.sydador.lpfr.qrcode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.service.ConfigService;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.Utils;

/**
 * QR code as a base64-encoded GIF image (the invoice response's verificationQRCode), drawn with
 * ZXing at the qrCodeWidth x qrCodeHeight pixels from the settings. As in the ESIR's own QR codes,
 * the lowest error correction level is used and no quiet zone is added: the receipt layout leaves
 * the white space around the image.
 */
public class QrCodeGeneric extends QrCodeHandler {
    private static final Logger logger = LoggerFactory.getLogger(QrCodeGeneric.class);

    static {
        // Runs when the class is initialized, so the factory offers this handler only after
        // something has loaded the class.
        QrCodeFactory.register(QrCodeGeneric.class, QrCodeFactory.PRIORITY_LOW);
    }

    private final ConfigService configService;

    public QrCodeGeneric(Context context) {
        super(context);
        this.configService = context.configService;
    }

    /**
     * A failure is logged and gives null, so a signed invoice is still returned; its receiver can
     * draw the code from the verification URL.
     */
    @Override
    public String generate(String text) {
        if (Utils.isNullOrEmpty(text)) {
            logger.error("No text to encode as QR code");
            return null;
        }

        // Read on every call, so a settings change applies to the next code drawn.
        int width = configService.settings.qrCodeWidth;
        int height = configService.settings.qrCodeHeight;

        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.MARGIN, 0);

        try {
            // ZXing scales the modules to fit the requested size; if that is smaller than the
            // code itself, the image gets the code's natural size instead.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
            BufferedImage image = MatrixToImageWriter.toBufferedImage(matrix);
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                // ImageIO.write reports a missing writer for the format by returning false rather
                // than throwing.
                if (!ImageIO.write(image, "gif", os)) {
                    logger.error("No GIF image writer available");
                    return null;
                }
                return Utils.base64encode(os.toByteArray());
            }
        } catch (WriterException | IOException | IllegalArgumentException e) {
            logger.error("QR code generation failed", e);
            return null;
        }
    }
}
