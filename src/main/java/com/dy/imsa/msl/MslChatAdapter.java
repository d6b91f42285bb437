/*
 * Backs a chat ListView with one list that mixes messages and time-label strings. The constructor
 * and add both insert a label whenever a message is more than 60000 ms after the last label, so
 * they share the last field. getItemViewType puts each entry into one of four view types: label,
 * sender equal to mine.id_g, notify message (t == 101), or other sender. getView then inflates or
 * reuses the matching row layout. Rows for mine's messages are kept in map by message id so
 * upload-progress calls reach the live row, and image rows get a click handler that opens
 * GalleryActivity.
 */
package com.dy.imsa.msl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dy.imsa.R;
import com.dy.imsa.bean.Notify;
import com.dy.imsa.srv.ImDbI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cny.awf.net.http.H;
import org.cny.awf.net.http.f.FInfo;
import org.cny.jwf.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MslChatAdapter extends BaseAdapter
{
    private static final Logger L = LoggerFactory.getLogger(MslChatView.class);

    protected Context            ctx;
    /**
     * Holds ImDbI.MsgG entries interleaved with String labels from Utils.tmsg; String entries
     * always map to view type 2.
     */
    protected List<Object>       mss;
    protected ImDbI.MsgG         mine;
    /**
     * Time of the latest inserted label, not of the latest message; starting at 0 means the first
     * message with time above 60000 always gets a label.
     */
    protected long               last = 0;
    protected ImDbI.MsgG         mg;
    /**
     * Rows showing mine's messages, keyed by message id i; filled in getView and read by
     * changeImageUploadRate and changeFileUploadRate.
     */
    protected Map<String, MslChatItem>   map;
    protected ListView           lv;
    /**
     * Starts as mg.isGrp() and is passed to other senders' rows to decide whether the sender name
     * is shown.
     */
    protected boolean            showName;

    public MslChatAdapter(Context ctx, ListView lv, List<ImDbI.MsgG> mss, ImDbI.MsgG mg, ImDbI.MsgG mine)
    {
        this.ctx = ctx;
        this.mss = new ArrayList<Object>();
        this.last = 0;
        this.lv = lv;
        this.mg = mg;
        this.mine = mine;
        for (ImDbI.MsgG gg : mss)
        {
            // Example: messages at 100000, 130000 and 170001 get a label before 100000 (100000 - 0
            // > 60000), none before 130000 (30000 after last), and one before 170001 (70001 after
            // last).
            if (gg.time - last > 60000)
            {
                last = gg.time;
                this.mss.add(Utils.tmsg(last, true));
            }
            this.mss.add(gg);
        }
        this.showName = this.mg.isGrp();
        this.map = new HashMap<String, MslChatItem>();
    }

    public int getCount()
    {
        return mss.size();
    }

    public Object getItem(int idx)
    {
        return mss.get(idx);
    }

    public long getItemId(int idx)
    {
        return mss.get(idx).hashCode();
    }

    /******************************
     * View 로딩시에 새로로딩할지 아니면 기존 View 를 사용할지 결정 type - viewtype
     *****************************/
	    @SuppressLint("SimpleDateFormat")
	    public View getView(int idx, View v, ViewGroup vg)
    {
    	View iv = null;
        // ListView only passes a recycled v built for the same view type, so each case can cast or
        // reuse v for its own layout.
        int type = getItemViewType(idx);
        switch (type)
        {
            case 2:
            {
                iv = v;
                if (iv == null)
                {
                    iv = LayoutInflater.from(ctx).inflate(R.layout.msl_chat_item_time, vg, false);
                }
                TextView tv = (TextView) iv.findViewById(R.id.msl_chat_item_time);
                tv.setText(mss.get(idx).toString());
                break;
            }
            case 3:
            {
                iv = v;
                if (iv == null)
                {
                    iv = LayoutInflater.from(ctx).inflate(R.layout.msl_chat_item_notify, vg, false);
                }
                try {
                	Object obj = mss.get(idx);
		            ImDbI.MsgG gg = (ImDbI.MsgG)obj;
                	// Body bytes are parsed as a JSON Notify; any failure while parsing or filling
                	// the row is caught and logged, leaving whatever text the row already had.
                	Notify notify = Notify.fromJson(new String(gg.c));
		            TextView time = (TextView)iv.findViewById(R.id.msl_chat_item_notify_timestamp);
		            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		            // format receives the message time as epoch milliseconds.
		            time.setText(formatter.format(gg.time));
		            Log.i("MslChatAdapter","获取时间为："+formatter.format(gg.time));
		            TextView sendPerson = (TextView)iv.findViewById(R.id.msl_chat_item_notify_send_person);
		            sendPerson.setText(notify.getTeacherName());
		            TextView receivePerson = (TextView)iv.findViewById(R.id.receive_person_name);
		            receivePerson.setText(notify.getGidsName());
		            Log.i("MslChatAdapter","获取收件人为："+notify.getGidsName());
		            TextView title = (TextView)iv.findViewById(R.id.msl_chat_item_notify_title);
		            title.setText(notify.title);
		            Log.i("MslChatAdapter","获取标题为："+notify.title);
		            TextView content = (TextView)iv.findViewById(R.id.msl_chat_item_notify_content);
		            content.setText(Html.fromHtml(notify.content));
                }catch (Exception e) { 
    				e.printStackTrace(); 
    				Log.i("MslChatAdapter","解析错误");
                }
            	break;
            }
            case 1:
            {
                MslChatItem item = (MslChatItem) v;
                iv = item;
                ImDbI.MsgG msg = (ImDbI.MsgG) mss.get(idx);
                // Image messages (t == 2) always get a freshly inflated row instead of the
                // recycled one.
                if (iv == null || msg.t == 2)
                {
                    item = (MslChatItem) LayoutInflater.from(ctx).inflate(R.layout.msl_chat_item_my, vg, false);
                    iv = item;
                }
                // An id maps to whichever row displayed it last, so progress updates go to the
                // current row for that message.
                map.put(msg.i, item);
                // t values 0, 2 and 3 pick text, image and file rendering; any other t leaves the
                // row as inflated or recycled.
                if (msg.t == 0)
                {
                    item.update((ImDbI.MsgG) mss.get(idx), false);
                    item.updateStatus((ImDbI.MsgG) mss.get(idx));
                }
                else if (msg.t == 2)
                {
                    item.updateImg(msg, false);
                    item.updateStatus(msg);
                    // Only statuses 2 and 16 attach the gallery click handler to the row.
                    if (msg.status == 2 || msg.status == 16)
                    {
                        doGalleryBrowse(item, msg);
                    }
                }
                else if (msg.t == 3)
                {
                    item.updateFile(msg);
                    item.updateStatus(msg);
                }
                break;
            }
            default:
            {// messages from others
                MslChatItem item = (MslChatItem) v;
            	iv = item;
                ImDbI.MsgG msg = (ImDbI.MsgG) mss.get(idx);
                if (iv == null || msg.t == 2)
                {
                    item = (MslChatItem) LayoutInflater.from(ctx).inflate(R.layout.msl_chat_item_other, vg, false);
                    iv = item;
                }
                if (msg.t == 0)
                {
                    item.update((ImDbI.MsgG) mss.get(idx), showName);
                }
                else if (msg.t == 2)
                {
                    // The adapter itself is passed to the row along with showName.
                    item.updateImgOther(msg, showName, this);
                    if (msg.status == 2 || msg.status == 16)
                    {
                        doGalleryBrowse(item, msg);
                    }
                }
                else if (msg.t == 3)
                {
                    item.updateFileOther(msg, showName);
                }
                break;
            }
        }

        return iv;
    }

    public int getItemViewType(int idx)
    {
    	int t = 0;
        Object obj = mss.get(idx);
        if (obj instanceof String)
        {
        	t = 2;
        }
        else
        {
            ImDbI.MsgG gg = (ImDbI.MsgG)obj;
            // The sender test runs before the t == 101 test, so a notify sent by mine is shown
            // with the own-message layout (type 1).
            if (mine.id_g.equals(gg.s))
            {
            	t = 1;
            }
            else if( gg.t == 101 )
            {
	    		t = 3;
            }
        }
        return t;
    }
    
    public int getViewTypeCount()
    {
    	// Must cover all types 0 to 3 returned by getItemViewType.
    	return 4;
    }

    /************************
     * 추가
     ***********************/
    public void add(ImDbI.MsgG mg)
    {
        // A message whose id is already listed replaces that entry in place, with no new label and
        // last unchanged; otherwise it is appended after an optional label.
        int index = getSameMsg(mg);
        if (-1 < index && index < mss.size())
        {
            mss.set(index, mg);
        }
        else
        {
            if (mg.time - last > 60000)
            {
                last = mg.time;
                mss.add(Utils.tmsg(last, true));
            }
            mss.add(mg);
        }
        // toBottom only queues the scroll on the list's thread, so it runs after
        // notifyDataSetChanged has returned and reads the updated size.
        toBottom();
        notifyDataSetChanged();
    }

    /*********************
     * 끝으로 돌려보낸다.
     ********************/
    public void toBottom()
    {
        lv.post( new  Runnable() {
            @Override
            public  void  run() {
                lv.setSelection(mss.size() - 1);
            }
        });
    }

    public boolean isShowName()
    {
        return showName;
    }

    public void setShowName(boolean showName)
    {
        this.showName = showName;
    }

    /*****************************
     * 적용해야 할 아이템의 idx 를 추출
     ****************************/
    private int getSameMsg(ImDbI.MsgG mg)
    {
        int index = -1;
        for (int i = 0; i < mss.size(); i++)
        {
            try
            {
            	// Label strings are skipped; the first message with an equal id wins.
            	if( !(mss.get(i) instanceof ImDbI.MsgG) ) continue;
                ImDbI.MsgG m = (ImDbI.MsgG) mss.get(i);
                if (m.i.equals(mg.i))
                {
                    index = i;
                    break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.i("MslChatAdapter","解析错误");
                // Any exception ends the scan with -1, so add treats the message as new and
                // appends it.
                index = -1;
                break;
            }
        }
        return index;
    }

    public void changeImageUploadRate(ImDbI.MsgG mg)
    {
        // Ids never registered by getView, such as those of other senders' messages, are ignored.
        if (map.get(mg.i) != null)
        {
        	map.get(mg.i).doImgUpload(mg);
        }
    }

    public void changeFileUploadRate(ImDbI.MsgG mg)
    {
        if (map.get(mg.i) != null)
        {
        	map.get(mg.i).doFileUpload(mg);
        }
    }

    /**
     * Same classification as getItemViewType, but for an entry object rather than a position.
     */
    public int getItemViewTypeByObject(Object o)
    {
    	int t = 0;
        if (o instanceof String)
        {
            t = 2;
        }
        else
        {
        	ImDbI.MsgG msg = (ImDbI.MsgG)o;
        	if( this.mine.id_g.equals(msg.s) )
        	{
        		t = 1;
        	}
        	else if( (msg.t == 101) )
        	{
                t = 3;
        	}
        }
        return t;
    }

    /**
     * Builds the gallery list from every image message in list order: mine's images use the local
     * FInfo path, and others' use the cached file for their URL, skipped when H.findCache finds
     * none. The target's position in that list becomes the start index, or 0 if it was not added.
     */
    protected void doGalleryBrowse(MslChatItem mci, ImDbI.MsgG targetMsg)
    {
        int index = 0;
        final int targetIndex;
        final ArrayList<String> mImgPaths = new ArrayList<String>();
        for (Object obj : mss)
        {
            if ((obj instanceof ImDbI.MsgG))
            {
                ImDbI.MsgG m = (ImDbI.MsgG) obj;
                if ( m.t == 2 )
                {
                	int t = getItemViewTypeByObject(obj);
                    String c = new String(m.c);
                    FInfo fInfo = null;
                    try
                    {
                    	// An entry whose body does not parse as FInfo is logged and left out of
                    	// the gallery.
                    	fInfo = FInfo.fromJson(c);
                    }
                    catch (Exception e)
                    {
                            	e.printStackTrace();
                    }
                    if (fInfo != null)
                    {
                        if (t == 1)
                        {
                            mImgPaths.add(fInfo.getPath());
                            if (m.i.equals(targetMsg.i))
                            {
                                index = mImgPaths.size() - 1;
                            }
                        }
                        else if ( t == 0 )
                        {
                            String path = H.findCache(fInfo.getUrl());
                            L.debug("other path : {}", path);
                            if (path != null)
                            {
                                mImgPaths.add(path);
                                if (m.i.equals(targetMsg.i))
                                {
                                    index = mImgPaths.size() - 1;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Copied into a final local so the anonymous listener can capture it.
        targetIndex = index;
        mci.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                L.debug("mImgPahts : {}",mImgPaths.toString());
                // With no collected paths, a click does nothing.
                if (mImgPaths.size() > 0)
                {
                    Intent intent = new Intent(ctx, GalleryActivity.class);
                    intent.putStringArrayListExtra("mImgPaths", mImgPaths);
                    intent.putExtra("mImgIndex", targetIndex);
                    ctx.startActivity(intent);
                }
            }
        });
    }
}
