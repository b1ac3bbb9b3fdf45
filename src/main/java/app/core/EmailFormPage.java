/*
 * Form page for entering an email address: validateEmail enables the page's button only when the
 * input matches Android's email pattern, and submitEmail hands control back to the owning activity
 * through proceed().
 */
package app.core;

import android.util.Patterns;

import com.telteno.key.internal.pojo.VoucherDescriptor;

final class EmailFormPage extends FormPage {
    /**
     * Kept as BaseActivity3 so that proceed() can be called; the constructor passes the same
     * activity to the superclass.
     */
    private BaseActivity3 owner;

    protected EmailFormPage(BaseActivity3 activity, VoucherDescriptor descriptor) {
        super(activity, descriptor);
        owner = activity;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.layout_voucher_form_email;
    }

    @Override
    protected final void validateEmail() {
        if (Patterns.EMAIL_ADDRESS.matcher(this.input.getText()).matches()) {
            this.button.setEnabled(true);
        } else {
            this.button.setEnabled(false);
        }
    }

    @Override
    protected final void submitEmail() {
        this.owner.proceed();
    }
}
