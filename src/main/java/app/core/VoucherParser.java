package app.core;

import com.telteno.key.internal.pojo.ServiceProvider;
import com.telteno.key.internal.pojo.VoucherDescriptor;

/**
 * Reads a voucher id "PREFIX-CODE": its prefix names the partner; a known partner (ReferralStore)
 * gives its logo and colour, any other prefix the default partner logo and no colour ("").
 */
final class VoucherParser {
    VoucherDescriptor parse(String voucherId) {
        String prefix = voucherId == null ? "" : voucherId.split("-")[0];
        ServiceProvider provider = ReferralStore.getInstance().find(prefix);
        if (provider == null) {
            return new VoucherDescriptor(prefix, R.drawable.partner_logo_default, "");
        }
        return new VoucherDescriptor(prefix, provider.getProviderIcon(), provider.getProviderColor());
    }
}
