/*
 * A home-screen widget that shows, for one selected channel, the target value and run count kept
 * in AlarmService, plus the channel number. currentIndex is static, so the selection survives
 * between broadcasts, each of which gets a new provider instance. onReceive builds fresh views,
 * handles the service's target and count broadcasts and the two button actions, and passes any
 * other action to super. pushUpdate merges changes into every widget of this provider.
 */
package com.lorvirio;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Locale;

public class ExampleAppWidgetProvider extends AppWidgetProvider {
	static int currentIndex=-1;
	static RemoteViews views;
	/**
	 * Keeps currentIndex while its channel is still enabled, otherwise moves to the first enabled
	 * one. Returns false if none is enabled or AlarmService has no flags yet. Example: flags
	 * false,true,true with currentIndex -1 selects 1.
	 */
	private boolean selectActiveIndex() {
		boolean[]flags= AlarmService.channelEnabled;
		if(flags!=null){
			if( currentIndex<0 ||!flags[currentIndex]){
				int index=0;
				for(boolean a:flags ){
					if(a){currentIndex=index;return true;}
					index++;
				}

			}else return true;
		
		}
		return false;
	}
	private void updateViews(int index) {
		// Nothing changes for index -1, or before AlarmService has its arrays.
		if(index>=0 && AlarmService.channelCounts!=null && AlarmService.maxValues!=null){
			double max=AlarmService.getTarget(index);
			String str="";
			// An infinite set value shows the "not set" label. Fractional values show two decimals.
			if(max==Double.POSITIVE_INFINITY||max==Double.NEGATIVE_INFINITY)str="未设定";
			
			else str=max%1>0?String.format(Locale.getDefault(),"%.2f",max):""+(int)max;
			//更新数据
			views.setCharSequence(R.id.command_max,"setText",str);
			views.setCharSequence(R.id.command_run,"setText",""+AlarmService.getWholeMetres(index));
			// The label shows the channel counted from 1.
			views.setCharSequence(R.id.show,"setText",":"+(index+1));
		}
	}
	void pushUpdate(Context context, RemoteViews views) {   
		ComponentName componentName = new ComponentName(context, ExampleAppWidgetProvider.class);   
		AppWidgetManager manager = AppWidgetManager.getInstance(context);   
		// A partial update adds these fields to every instance of this widget without resetting
		// the rest.
		manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), views);   
	}
	
	@Override
	public void onEnabled(Context context) {
		if(selectActiveIndex()) updateViews(currentIndex);
		
		// The views are pushed even when no channel is enabled and nothing was set on them.
		pushUpdate(context,views);
		super.onEnabled(context);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Each broadcast builds fresh views, so a push carries only the fields set in that call;
		// pushUpdate adds them to what the widgets already show.
		// onEnabled and onUpdate reach these views through super.onReceive.
		views = new RemoteViews(context.getPackageName(), R.layout.example_appwidget);
		if(action!=null){
			switch(action){
				case "com.mhb.service.SETMAXGUANGBO":
					double[] setMax=intent.getDoubleArrayExtra("ServiceSetMax");
					if(setMax==null||setMax.length<2)return;
					// setMax[0] is the channel, counted from 0 like currentIndex, and setMax[1] is
					// the new target; other channels return without a push. Example: 12.0 shows
					// "12", and 12.345 shows "12.35".
					int index=(int)setMax[0];
					Log.d("计米器闹钟","当前"+currentIndex+"  /"+index+" 更改TVMax"+setMax[1]);
					if(index==currentIndex){
						double max =setMax[1];
						String str = max == Double.POSITIVE_INFINITY ? "未设定" : max % 1 == 0 ? ((int) max) + "":
							String.format(Locale.getDefault(),"%.2f", max);
						views.setCharSequence(R.id.command_max,"setText", str);
					}else return;
					
					
					break;
				case "com.mhb.service.GUANGBO":
					int[]reading=intent.getIntArrayExtra("mhb");
					if(reading==null||reading.length<2)return;
					// reading[0] counts channels from 1, while currentIndex counts from 0.
					if(reading[0]-1==currentIndex){
						views.setCharSequence(R.id.command_run,"setText",""+reading[1]);
					}else return;
					break;
				case ("com.mhb.alarm.ExampleAppWidgetProvider"):
					if(AlarmService.channelEnabled!=null){
						// Steps through up to five following indices, wrapping from 5 to 0, and
						// takes the first enabled one. Example: from 4 it tries 5, 0, 1, 2, 3; if
						// none is enabled, currentIndex stays put.
						int next=currentIndex;
						for(int i=0;i<5;i++){
							next++;
							if(next>5)next=0;
							if(AlarmService.channelEnabled[next]){
								currentIndex=next;
								break;
							}
						}
						updateViews(currentIndex);} else return;
						
						break;
						case ("com.mhb.alarm.ExampleAppWidgetProvider2"):
							// Opens JianChaActivity with the action "service". The new-task flag
							// is needed to start an activity from a receiver's context, and
							// nothing is pushed.
							Intent openIntent=new Intent();
							openIntent.setAction("service");
                            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 添加标志位
                            openIntent.setClass(context, JianChaActivity.class);
                            context.startActivity(openIntent);
							return;
							
						default:
						// Returning here skips the push below, since onEnabled and onUpdate push
						// their own views.
						super.onReceive(context, intent);
						return;
				
			}
			pushUpdate(context,views);//更新部件	
		}
	}
	@Override
	
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int counter = appWidgetIds.length;   
		for (int i = 0; i < counter; i++) {   
			//更新数据    

			updateViews(currentIndex);
			//更新按钮
			// 创建点击事件Intent并设置Action动作和包名  
			Intent showBeNewClass=new Intent("com.mhb.alarm.ExampleAppWidgetProvider2");
			// Both buttons send broadcasts back to this provider, limited to this package, and
			// onReceive handles their actions.
			showBeNewClass.setPackage(context.getPackageName());
			// 创建PendingIntent  
			PendingIntent pendingIntentNew = PendingIntent.getBroadcast(context, 1, showBeNewClass, 
																		PendingIntent.FLAG_IMMUTABLE);
			// 设置点击事件绑定到按钮上  
			views.setOnClickPendingIntent(R.id.showActivity, pendingIntentNew);
			Intent showBeNextChannel=new Intent("com.mhb.alarm.ExampleAppWidgetProvider");
			showBeNextChannel.setPackage(context.getPackageName());
			PendingIntent pendingIntentNext = PendingIntent.getBroadcast(context, 0, showBeNextChannel, 
																	  PendingIntent.FLAG_IMMUTABLE);
			// 设置点击事件绑定到按钮上  
			views.setOnClickPendingIntent(R.id.showButton, pendingIntentNext);

			// A full update for each widget ID, carrying the data fields and both click bindings.
			appWidgetManager.updateAppWidget(appWidgetIds[i], views);

		}   
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
