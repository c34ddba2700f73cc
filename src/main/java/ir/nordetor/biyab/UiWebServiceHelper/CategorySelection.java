/*
 * Category lists are fetched page by page through ServiceHelper, with each request run under a
 * RetryHelper, and the records go to the observers kept by the CommandObserver base. Each load
 * makes a PageObserver that decides between two paths. On an answer, or on an HTTP code that ends
 * the list, it marks the helper finished and delivers to the observers. On any other error it asks
 * the helper to retry. A new load replaces the shared retryHelper, so the pause, resume and
 * disable calls act on the latest load's helper.
 */
package ir.nordetor.biyab.UiWebServiceHelper;

import java.util.List;

import ir.nordetor.biyab.Application.Beeyab;
import ir.nordetor.biyab.Helper.RetryHelper;
import ir.nordetor.biyab.Model.CategoryModel;
import ir.nordetor.biyab.Model.ListCategoryMainModel;
import ir.nordetor.biyab.Observer.CommandObserver;
import ir.nordetor.biyab.Service.CustomObserver;
import ir.nordetor.biyab.Service.ServiceHelper;
import kotlin.Unit;
import retrofit2.HttpException;

/**
 * Loads one page of main categories or of a main category's sub-categories and hands its records
 * to the observers, or null when there are no more (no data, no records, or a 404, 400 or 204).
 * Other errors retry.
 */
public class CategorySelection extends CommandObserver<CategorySelection.GetCategoryAndSubCategory> {

    /**
     * Null until the first load; until then disableRetry, pauseRetry and resumeRetry do nothing.
     */
    private RetryHelper retryHelper;

    /**
     * The request is passed to RetryHelper as a Kotlin function, hence the Unit.INSTANCE return;
     * PageObserver(false) sends the page to fillCategory.
     */
    public void loadCategory(final String page) {
        retryHelper = RetryHelper.getInstanceAndCall(Beeyab.context, () -> {
            ServiceHelper.getListAllCategory(page, new PageObserver(false));
            return Unit.INSTANCE;
        }, 1);
    }

    /**
     * Same as loadCategory, but the page is of categoryId's children and PageObserver(true) sends
     * it to fillSubCategory.
     */
    public void loadSubCategory(final String page, final String categoryId) {
        retryHelper = RetryHelper.getInstanceAndCall(Beeyab.context, () -> {
            ServiceHelper.getListAllCategoryLevel2(page, categoryId, new PageObserver(true));
            return Unit.INSTANCE;
        }, 1);
    }

    public void disableRetry() {
        if (retryHelper != null)
            retryHelper.disable();
    }

    public void pauseRetry() {
        if (retryHelper != null)
            retryHelper.pauseRetry();
    }

    public void resumeRetry() {
        if (retryHelper != null)
            retryHelper.resumeRetry();
    }

    /**
     * An empty list becomes null, so an empty page, a missing data object and a 404 all reach
     * observers as the same null.
     */
    private void deliver(boolean subCategory, List<CategoryModel> list) {
        final List<CategoryModel> records = list == null || list.isEmpty() ? null : list;
        // informObservers runs this block once for each registered observer; the Unit return is
        // for the Kotlin function type.
        informObservers(observer -> {
            if (subCategory)
                observer.fillSubCategory(records);
            else
                observer.fillCategory(records);
            return Unit.INSTANCE;
        });
    }

    private class PageObserver extends CustomObserver<ServiceHelper.GetCategoryMain> {
        private final boolean subCategory;

        PageObserver(boolean subCategory) {
            this.subCategory = subCategory;
        }

        @Override
        public void onNext(ServiceHelper.GetCategoryMain response) {
            super.onNext(response);
            // The helper is marked finished before delivery, whether or not the page had records.
            retryHelper.finished();
            // A response without a data object is treated as an empty page.
            ListCategoryMainModel data = response.data;
            deliver(subCategory, data == null ? null : data.getRecords());
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            // Only 404, 400 and 204 end the list; any other HTTP code, and any non-HTTP error such
            // as a failed connection, goes to retry().
            if (e instanceof HttpException) {
                int code = ((HttpException) e).code();
                if (code == 404 || code == 400 || code == 204) {
                    retryHelper.finished();
                    deliver(subCategory, null);
                    return;
                }
            }
            retryHelper.retry();
        }
    }

    /** Java, so implementers may take the list as List or MutableList. */
    public interface GetCategoryAndSubCategory {
        /**
         * Receives null, never an empty list, when there are no more categories.
         */
        void fillCategory(List<CategoryModel> listCategory);

        void fillSubCategory(List<CategoryModel> listSubCategory);
    }
}
