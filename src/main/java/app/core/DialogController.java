/*
 * Builds a themed alert-style dialog. The constructor reads layout ids and flags from the
 * AlertDialog style attributes, binds a DismissHandler to the DialogHost and makes sure the host
 * has a delegate. Clicks go through onClick, which may fire the stored completion message and then
 * always queues a dismiss on the handler. Static helpers pick or inflate content containers,
 * toggle scroll indicators from a view's scroll state, search a view tree for text editors, and
 * map a descendant's bounds into an ancestor's coordinates using per-thread scratch objects.
 */
package app.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class DialogController implements View.OnClickListener {
    /**
     * Per-thread scratch objects for getDescendantRect, so a call allocates no Matrix or RectF
     * once warmed and threads never share one.
     */
    private static final ThreadLocal<RectF> rectCache = new ThreadLocal<>();
    private static final ThreadLocal<Matrix> matrixCache = new ThreadLocal<>();
    CharSequence title;
    private int multiChoiceItemLayoutId;
    private int buttonPanelSideLayoutId;
    TextView titleView;
    Handler handler;
    ScrollContainerView scrollView;

    int listLayoutId;
    TextView messageView;
    Button neutralButton;
    public ListView listView;
    private int buttonIconDimen;
    Button positiveButton;
    int selectedItem;
    private int buttonPanelLayoutId;

    CharSequence message;
    Drawable defaultIcon;
    int listItemLayoutId;
    ListAdapter adapter;
    Button negativeButton;
    View.OnClickListener buttonClickListener;
    ImageView iconView;
    int layoutId;
    Window window;
    Drawable icon;
    View customTitleView;
    boolean showTitle;
    Message completeMessage;
    DialogHost dialogHost;
    View customView;
    int checkedItem;
    int singleChoiceItemLayoutId;
    Context context;
    boolean isSingleChoice;
    int iconId;

    public DialogController(Context context, DialogHost dialogHost, Window window) {
        this.isSingleChoice = false;
        this.checkedItem = 0;
        this.selectedItem = -1;
        this.buttonPanelLayoutId = 0;
        // The controller is its own default listener, so button clicks reach onClick unless
        // another listener replaces it.
        this.buttonClickListener = this;
        this.context = context;
        this.dialogHost = dialogHost;
        this.window = window;
        this.handler = new DismissHandler(dialogHost);

        // Missing attributes fall back to 0 for resource ids and the pixel size, and to true for
        // showTitle. The TypedArray is recycled once every value is read.
        TypedArray a = context.obtainStyledAttributes(null, AppResources.StyleableAttrs.AlertDialog, AppResources.AttrIds.alertDialogStyle, 0);
        this.layoutId = a.getResourceId(AppResources.StyleableAttrs.AlertDialog_android_layout, 0);
        this.buttonPanelSideLayoutId = a.getResourceId(AppResources.StyleableAttrs.AlertDialog_buttonPanelSideLayout, 0);
        this.listLayoutId = a.getResourceId(AppResources.StyleableAttrs.AlertDialog_listLayout, 0);
        this.multiChoiceItemLayoutId = a.getResourceId(AppResources.StyleableAttrs.AlertDialog_multiChoiceItemLayout, 0);
        this.singleChoiceItemLayoutId = a.getResourceId(AppResources.StyleableAttrs.AlertDialog_singleChoiceItemLayout, 0);
        this.listItemLayoutId = a.getResourceId(AppResources.StyleableAttrs.AlertDialog_listItemLayout, 0);
        this.showTitle = a.getBoolean(AppResources.StyleableAttrs.AlertDialog_showTitle, true);
        this.buttonIconDimen = a.getDimensionPixelSize(AppResources.StyleableAttrs.AlertDialog_buttonIconDimen, 0);
        a.recycle();
        if (dialogHost.delegate == null) {
            dialogHost.delegate = DialogDelegate.create(dialogHost, dialogHost);
        }
        dialogHost.delegate.requestWindowFeature(1);
    }

    public DialogController() {
    }

    /**
     * canScrollVertically(-1) is true while content lies above the visible area, and (1) while
     * content lies below. Each indicator is shown only then and is otherwise INVISIBLE, so it
     * keeps its layout space. Null indicators are skipped.
     */
    static void updateScrollIndicators(View v, View topIndicator, View bottomIndicator) {
        if (topIndicator != null) {
            topIndicator.setVisibility(v.canScrollVertically(-1) ? View.VISIBLE : View.INVISIBLE);
        }
        if (bottomIndicator != null) {
            bottomIndicator.setVisibility(v.canScrollVertically(1) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Uses altView when defaultView is null. Otherwise it uses defaultView and detaches altView
     * from its parent, so only one container stays in the tree. A ViewStub is inflated first. If
     * both views are null the result is null, and a result that is not a ViewGroup throws
     * ClassCastException.
     */
    static ViewGroup resolveViewGroup(View defaultView, View altView) {
        if (defaultView == null) {
            defaultView = altView;
            if (defaultView instanceof ViewStub) {
                defaultView = ((ViewStub) defaultView).inflate();
            }
            return (ViewGroup) defaultView;
        }
        if (altView != null) {
            ViewParent altParent = altView.getParent();
            if ((altParent instanceof ViewGroup)) {
                ((ViewGroup) altParent).removeView(altView);
            }
        }
        if (defaultView instanceof ViewStub) {
            defaultView = ((ViewStub) defaultView).inflate();
        }
        return (ViewGroup) defaultView;
    }

    /**
     * Depth-first search that stops at the first view reporting onCheckIsTextEditor. Children are
     * visited from last to first.
     */
    static boolean containsTextEditor(View view) {
        if (view.onCheckIsTextEditor()) {
            return true;
        }
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        ViewGroup group = (ViewGroup) view;
        int childCount = group.getChildCount();
        while (childCount > 0) {
            childCount--;
            if (containsTextEditor(group.getChildAt(childCount))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onClick(View v) {
        // Message.obtain copies completeMessage, so the stored message stays reusable on later
        // clicks. Only the neutral button fires it.
        Message m = null;
        if (v == neutralButton && completeMessage != null) {
            m = Message.obtain(completeMessage);
        }
        if (m != null) {
            m.sendToTarget();
        }
        // Every click ends by queueing what=1, which DismissHandler turns into dismiss() on the
        // host. The dismissal therefore happens on a later loop pass, not inside this call.
        this.handler.obtainMessage(1, dialogHost).sendToTarget();
    }

    /**
     * Each value defaults to -1 when its attribute is missing.
     */
    public static class PaddedListView extends ListView {
        private final int topPaddingNoTitle;
        private final int bottomPaddingNoButtons;

        public PaddedListView(Context context) {
            this(context, null);
        }

        public PaddedListView(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, AppResources.StyleableAttrs.RecycleListView);
            this.bottomPaddingNoButtons = a.getDimensionPixelOffset(AppResources.StyleableAttrs.RecycleListView_paddingBottomNoButtons, -1);
            this.topPaddingNoTitle = a.getDimensionPixelOffset(AppResources.StyleableAttrs.RecycleListView_paddingTopNoTitle, -1);
            a.recycle();
        }

        /**
         * Padding changes only when at least one decor is absent. For example, (true, false) keeps
         * the top padding and sets the bottom to bottomPaddingNoButtons, while (true, true)
         * changes nothing.
         */
        public void setHasDecor(boolean hasTopDecor, boolean hasBottomDecor) {
            if (!hasBottomDecor || !hasTopDecor) {
                setPadding(
                        getPaddingLeft(),
                        hasTopDecor ? getPaddingTop() : topPaddingNoTitle,
                        getPaddingRight(),
                        hasBottomDecor ? getPaddingBottom() : bottomPaddingNoButtons
                );
            }
        }
    }

    static final class CharSequenceAdapter extends ArrayAdapter<CharSequence> {
        public CharSequenceAdapter(Context context, int resourceId) {
            super(context, resourceId, android.R.id.text1, null);
        }

        /**
         * Ids equal positions and are declared stable, so an item id read back from the list is
         * its position.
         */
        @Override
        public final long getItemId(int position) {
            return (long) position;
        }

        @Override
        public final boolean hasStableIds() {
            return true;
        }
    }

    public static final class DialogBuilder {
        public final LayoutInflater inflater;
        public final Context context;
        private int itemLayoutId = 0;
        private boolean cancelableOnTouch = true;
        private int checkedItem = 0;
        public boolean multiChoice = false;
        public int checkedIndex = -1;
        public View customView;

        public View customTitleView;

        public Drawable icon;
        public CharSequence title;
        public CharSequence message;
        public boolean cancelable;
        public ListAdapter adapter;

        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnKeyListener keyListener;
        public DialogInterface.OnClickListener itemClickListener;
        /**
         * When false, ItemClickListener dismisses the dialog right after forwarding an item click.
         */
        public boolean keepOpenOnClick;
        public int gravity;

        public DialogBuilder(Context context) {
            this.context = context;
            this.cancelable = true;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    /**
     * The dialog is held weakly, so queued messages do not keep it reachable. Once the dialog is
     * collected, button listeners receive null.
     */
    static final class DismissHandler extends Handler {
        private WeakReference<DialogInterface> dialogRef;

        public DismissHandler(DialogInterface dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public final void handleMessage(Message msg) {
            // The button constants are -1 to -3, so they cannot collide with the dismiss code 1.
            // Button messages must carry an OnClickListener in obj, and dismiss messages the
            // DialogInterface.
            switch (msg.what) {
                case DialogInterface.BUTTON_POSITIVE:
                case DialogInterface.BUTTON_NEGATIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                    ((DialogInterface.OnClickListener) msg.obj).onClick(this.dialogRef.get(), msg.what);
                    return;
                case 1:
                    ((DialogInterface) msg.obj).dismiss();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Puts descendant's bounds into parent's coordinates, accounting for each level's position,
     * its scroll offset and any view transform.
     */
    public static void getDescendantRect(ViewGroup parent, View descendant, Rect out) {
        out.set(0, 0, descendant.getWidth(), descendant.getHeight());
        Matrix m = matrixCache.get();
        if (m == null) {
            m = new Matrix();
            matrixCache.set(m);
        } else {
            // The reused matrix still holds the previous call's transform, so it must be reset.
            // The RectF needs no reset because set(out) overwrites it.
            m.reset();
        }
        accumulateMatrix(parent, descendant, m);
        RectF rect = rectCache.get();
        if (rect == null) {
            rect = new RectF();
            rectCache.set(rect);
        }
        rect.set(out);
        m.mapRect(rect);
        // Adding 0.5 before truncating rounds non-negative values to the nearest pixel, so a
        // mapped left of 10.6 becomes 11.
        out.set((int) (rect.left + 0.5f), (int) (rect.top + 0.5f), (int) (rect.right + 0.5f), (int) (rect.bottom + 0.5f));
    }

    /**
     * Recurses up to the child just below target first, prepending operations from the outermost
     * level inward. Example: a view at left 10 inside a child at left 20 with scrollX 5 maps x 0
     * to 20 - 5 + 10 = 25. If target is not an ancestor, recursion stops at the first non-View
     * parent.
     */
    private static void accumulateMatrix(ViewParent target, View view, Matrix m) {
        ViewParent parent = view.getParent();
        if ((parent instanceof View) && parent != target) {
            View parentView = (View) parent;
            accumulateMatrix(target, parentView, m);
            m.preTranslate(-parentView.getScrollX(), -parentView.getScrollY());
        }
        m.preTranslate((float) view.getLeft(), (float) view.getTop());
        if (!view.getMatrix().isIdentity()) {
            m.preConcat(view.getMatrix());
        }
    }

}
