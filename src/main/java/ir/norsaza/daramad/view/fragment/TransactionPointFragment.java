/*
 * Shows two tabs on one RecyclerView: points, paged from the view model ten at a time, and
 * transactions, fetched in a single call. Both lists start loading when the view is created. Each
 * callback attaches its adapter right away only if its own tab is visible, tracked by
 * transactionsShown. The tab click handlers swap the adapter and set the empty text, progress bar
 * and request button to match. A header shows the user's earned money and an optional chart, and
 * the request button sends a payout request and reports the outcome through dialogs on the host
 * MainActivity.
 */
package ir.norsaza.daramad.view.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ir.norsaza.daramad.adapters.PointRecyclerViewAdapter;
import ir.norsaza.daramad.adapters.TransactionRecyclerViewAdapter;
import ir.norsaza.daramad.internal.ApiService;
import ir.norsaza.daramad.internal.Injection;
import ir.norsaza.daramad.model.Point;
import ir.norsaza.daramad.model.Transaction;
import ir.norsaza.daramad.model.User;
import ir.norsaza.daramad.view.activity.MainActivity;
import ir.norsaza.daramad.view.customview.GraphView;
import ir.norsaza.daramad.viewmodel.MainActivityVM;
import ir.apptik.daramad.R;

import java.util.ArrayList;

public class TransactionPointFragment extends Fragment
{
    private CardView cd_points;
    private TextView tv_points;
    private CardView cd_transactions;
    private TextView tv_transactions;
    RecyclerView rcv_items;
    private ImageButton btn_back;
    Button btn_request;

    /**
     * Both adapters stay null until their first fetch succeeds. A tab click before then attaches
     * null, which leaves the list empty.
     */
    private RecyclerView.Adapter transactionAdapter;
    RecyclerView.Adapter pointAdapter;
    private RecyclerView.LayoutManager layoutManager;
    MainActivityVM mainActivityVM;
    private GraphView graph_view;
    private TextView tv_earned_money;
    ProgressBar progressBar;
    TextView tv_no_item;

    // check transaction data is received from server
    private boolean trProgress = false;
    // check point data is received from server
    boolean pointProgress = false;
    // the transactions tab is the one shown
    private boolean transactionsShown = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_transaction_point, container, false);
        // Scoped to the activity, so this fragment shares one view model instance with its host
        // activity. The factory comes from Injection.
        mainActivityVM = ViewModelProviders.of(getActivity(), Injection.INSTANCE.getMainActivityVMFactory(getContext())).get(MainActivityVM.class);
        cd_points = view.findViewById(R.id.cd_points);

        tv_points = view.findViewById(R.id.tv_points);

        cd_transactions = view.findViewById(R.id.cd_transactions);

        tv_transactions = view.findViewById(R.id.tv_transactions);

        rcv_items = view.findViewById(R.id.rcv_items);

        btn_back = view.findViewById(R.id.btn_back1);

        btn_request = view.findViewById(R.id.btn_request);

        graph_view = view.findViewById(R.id.graph_view);

        tv_earned_money = view.findViewById(R.id.tv_earned_money);

        progressBar = view.findViewById(R.id.progress_bar_pt);

        tv_no_item = view.findViewById(R.id.tv_no_item);

        btn_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (getActivity() != null)
                {
                    getActivity().onBackPressed();
                }
            }
        });

        // Header data: earned money text, plus the chart only when the user has chart data; the
        // chart gets a click listener that does nothing. A failed fetch leaves the header as laid
        // out.
        mainActivityVM.getUser(new ApiService.OnUserReceived()
        {
            @Override
            public void onReceived(User user)
            {
                tv_earned_money.setText(user.getEarnedMoney());
                if (user.getChartData() != null)
                    graph_view.initialize(user.getChartData(), new View.OnClickListener()
                            { @Override public void onClick(View view) {} });
            }

            @Override
            public void onFailed(int statusCode) {}
        });

        // A vertical, non-reversed list. This one layout manager serves both adapters as they are
        // swapped in and out.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false);
        rcv_items.setLayoutManager(layoutManager);

        // First page: offset 0, size 10. The received list becomes the adapter's backing list, and
        // the adapter's reach-end listener requests each following page.
        mainActivityVM.getPoints(0, 10, new ApiService.OnPointsReceived()
        {
            @Override
            public void onReceived(ArrayList<Point> points)
            {
                pointAdapter = new PointRecyclerViewAdapter(getContext(), R.layout.item_point, points);
                ((PointRecyclerViewAdapter) pointAdapter).setOnReachEnd(() ->
                        mainActivityVM.getPoints(mainActivityVM.getMPoints().getValue().size(), 10, new ApiService.OnPointsReceived()
                        {
                                    // after receiving of new datas we add them to the adapter
                                    @Override
                                    public void onReceived(ArrayList<Point> points)
                                    {
                                      // The next-page offset above is the size of the view model's
                                      // getMPoints() value, not this adapter's count, and the page
                                      // size stays 10. A non-empty page is appended through
                                      // addItem.
                                      if (points.size() > 0) {
                                          progressBar.setVisibility(View.GONE);
                                          ((PointRecyclerViewAdapter) pointAdapter).addItem(points);
                                      }
                                      else
                                          progressBar.setVisibility(View.VISIBLE);

                                        // This check runs after the one above and decides the
                                        // final progress bar state. For example, an empty page
                                        // with 10 rows already shown first makes the bar visible,
                                        // then hides it here because the adapter is not empty.
                                        if (pointAdapter.getItemCount() != 0)
                                        {
                                            progressBar.setVisibility(View.GONE);
                                            pointProgress = true;
                                        }
                                        else
                                        {
                                            progressBar.setVisibility(View.VISIBLE);
                                            pointProgress = false;
                                        }

                                    }

                                    @Override
                                    public void onFailed(int statusCode)
                                    {
                                        // After a failed page, the bar shows only when the list
                                        // has no rows at all.
                                        if (pointAdapter.getItemCount() != 0)
                                        {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                        else
                                            progressBar.setVisibility(View.VISIBLE);
                                    }
                                }));

                                // The points list is attached as soon as it arrives, unless the
                                // transactions tab is shown. The no-items text and request button
                                // are hidden because they belong to the transactions tab.
                                if (transactionsShown)
                                    return;
                                rcv_items.setAdapter(pointAdapter);
                                tv_no_item.setVisibility(View.GONE);
                                btn_request.setVisibility(View.GONE);
                                pointAdapter.notifyDataSetChanged();
                            }

            @Override
            public void onFailed(int statusCode)
            {
                // getContext() returns null once the fragment is detached, so the toast is skipped
                // when the reply arrives after that.
                if (getContext() != null)
                    Toast.makeText(getContext(), "خطا در دریافت امتیاز ها", Toast.LENGTH_SHORT).show();
            }
        });

        cd_points.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Switching to points swaps the tab colours and backgrounds and hides the text and
                // button that belong to the transactions tab.
                transactionsShown = false;
                tv_no_item.setVisibility(View.GONE);
                btn_request.setVisibility(View.GONE);
                tv_points.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
                tv_points.setBackground(getResources().getDrawable(R.drawable.right_corner));
                tv_transactions.setTextColor(getResources().getColor(R.color.black));
                tv_transactions.setBackground(getResources().getDrawable(R.drawable.left_corner_light));
                // Attached before the null check, so a click before the first page arrives sets a
                // null adapter and clears the list.
                rcv_items.setAdapter(pointAdapter);

                progressBar.setVisibility(View.GONE);

                if (pointAdapter == null)
                    return;

                // The bar shows only when the points adapter exists but is empty; every other case
                // leaves it hidden by the step above.
                if (pointAdapter.getItemCount() == 0)
                {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        // Transactions come in one call with no paging. Each reply builds a new adapter from the
        // whole list.
        mainActivityVM.getTransaction(new ApiService.OnTransactionReceived()
        {
            @Override
            public void onReceived(ArrayList<Transaction> transactions)
            {
                // Attached at once only while the transactions tab is shown; otherwise when that tab
                // is clicked.
                transactionAdapter = new TransactionRecyclerViewAdapter(getContext(), R.layout.item_transaction, transactions);
                if (transactionsShown)
                    rcv_items.setAdapter(transactionAdapter);
                transactionAdapter.notifyDataSetChanged();

                // trProgress records whether the last reply held a non-empty list. The
                // transactions tab click reads it to decide whether tv_no_item shows.
                if (transactionAdapter.getItemCount() != 0)
                {
                    progressBar.setVisibility(View.GONE);
                    tv_no_item.setVisibility(View.GONE);
                    trProgress = true;
                }
                else
                {
                    progressBar.setVisibility(View.GONE);
                    if (transactionsShown)
                        tv_no_item.setVisibility(View.VISIBLE);
                    trProgress = false;
                }
            }

            @Override
            public void onFailed(int statusCode)
            {
                // When an earlier list exists, only the text of tv_no_item changes; its visibility
                // is left as it was. Otherwise the text shows on the transactions tab.
                if (trProgress)
                {
                    progressBar.setVisibility(View.GONE);
                    tv_no_item.setText("خطا در دریافت تراکنش ها");
                }
                else
                {
                    progressBar.setVisibility(View.GONE);
                    tv_no_item.setText("خطا در دریافت تراکنش ها");
                    if (transactionsShown)
                        tv_no_item.setVisibility(View.VISIBLE);
                }
            }
        });

        cd_transactions.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The flag is set first, so a transactions reply that arrives afterwards attaches
                // its adapter directly.
                transactionsShown = true;
                btn_request.setVisibility(View.VISIBLE);
                tv_transactions.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
                tv_transactions.setBackground(getResources().getDrawable(R.drawable.left_corner));
                tv_points.setTextColor(getResources().getColor(R.color.black));
                tv_points.setBackground(getResources().getDrawable(R.drawable.right_corner_light));
                // transactionAdapter is null until the first reply, so an early click shows an
                // empty list. tv_no_item then shows because trProgress is still false.
                rcv_items.setAdapter(transactionAdapter);

                if (!trProgress)
                    tv_no_item.setVisibility(View.VISIBLE);
                else
                    tv_no_item.setVisibility(View.GONE);

            }
        });

        btn_request.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The host activity must be MainActivity; any other host makes this cast throw
                // ClassCastException.
                final MainActivity mainActivity = (MainActivity) getActivity();
                // The button stays disabled while the request is in flight and is re-enabled in
                // both callbacks, so repeated taps cannot send overlapping requests.
                v.setEnabled(false);
                mainActivityVM.payRequest(new ApiService.Callback() {
                    @Override
                    public void onSuccess(String successMsg) {
                        mainActivity.showPayAlertDialog(
                                "درخواست شما ثبت شد. میتوانید در قسمت تراکنش ها وضعیت درخواست خود را پیگیری کنید.",
                                false);
                        // After a successful request, the activity's earned-money display is
                        // updated and the user is fetched again, so this screen's total is
                        // refreshed too.
                        mainActivity.updateProgressEarnedMoney();
                        v.setEnabled(true);
                        mainActivityVM.getUser(new ApiService.OnUserReceived() {
                            @Override
                            public void onReceived(User user) {
                                tv_earned_money.setText(user.getEarnedMoney());
                            }

                            @Override
                            public void onFailed(int statusCode) {}
                        });
                    }

                    @Override
                    public void onFailed(int statusCode) {
                        v.setEnabled(true);
                        // Only BROKEN_INFO and NOT_ENOUGH_MONEY show a dialog. Any other failure
                        // just re-enables the button. BROKEN_INFO asks the user to complete their
                        // profile, and NOT_ENOUGH_MONEY states the minimum request amount.
                        switch (statusCode) {
                            case ApiService.BROKEN_INFO:
                                mainActivity.showPayAlertDialog(
                                        "جهت درخواست لطفا ابتدا اطلاعات کاربری خود را کامل کنید. " +
                                                "توجه بفرمایید باید برای تایید شدن درخواست برداشت، " +
                                                "نام مشخص شده در پروفایل شما با نام دارنده حساب یکسان باشد.",
                                        true);
                                break;
                            // No break follows because this is the last case in the switch.
                            case ApiService.NOT_ENOUGH_MONEY:
                                mainActivity.showPayAlertDialog(
                                        "حداقل مبلغ برای درخواست 500000 تومان می باشد.",
                                        false);
                        }
                    }
                });
            }
        });

        return view;
    }
}
