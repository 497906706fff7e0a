package app.client.network.transfer;

import java.math.BigDecimal;
import java.math.RoundingMode;

import app.net.status.TransferDirection;

/**
 * Report of one transfer, handed to the TransferListener callbacks. value is the transfer rate in
 * bit/s measured from the start of the transfer to the report.
 */
public class TransferResult {

    public final TransferDirection direction;
    /** bytes moved so far */
    public final long transferredBytes;
    /** bytes the transfer moves in all */
    public final long totalBytes;
    /** 0 to 100 */
    public final float progressPercent;
    public final BigDecimal value;

    public TransferResult(TransferDirection direction, long transferredBytes, long totalBytes, long elapsedNanos) {
        this.direction = direction;
        this.transferredBytes = transferredBytes;
        this.totalBytes = totalBytes;
        this.progressPercent = totalBytes > 0 ? transferredBytes * 100f / totalBytes : 0f;
        // bits over seconds; a zero interval gives a rate of 0
        this.value = elapsedNanos > 0
                ? BigDecimal.valueOf(transferredBytes * 8L).multiply(BigDecimal.valueOf(1_000_000_000L))
                        .divide(BigDecimal.valueOf(elapsedNanos), 2, RoundingMode.HALF_EVEN)
                : BigDecimal.ZERO;
    }
}
