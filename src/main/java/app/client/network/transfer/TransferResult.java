/*
 * Turns a byte count and a nanosecond interval into a bit rate. For example, 1,000,000 bytes in
 * 500,000,000 ns gives 8,000,000 x 1e9 / 5e8 = 16,000,000.00 bit/s, rounded half-even to two
 * decimals.
 */
package app.client.network.transfer;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Report of one transfer, handed to the TransferListener callbacks. value is the transfer rate in
 * bit/s measured from the start of the transfer to the report.
 */
public class TransferResult {

    public final BigDecimal value;

    public TransferResult(long transferredBytes, long elapsedNanos) {
        // bits over seconds; a zero interval gives a rate of 0
        this.value = elapsedNanos > 0
                ? BigDecimal.valueOf(transferredBytes * 8L).multiply(BigDecimal.valueOf(1_000_000_000L))
                        .divide(BigDecimal.valueOf(elapsedNanos), 2, RoundingMode.HALF_EVEN)
                : BigDecimal.ZERO;
    }
}
