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

/**
 * State is static because each broadcast gets a new provider instance. A currentIndex of -1 means
 * no channel is chosen.
 */
public class ExampleAppWidgetProvider extends AppWidgetProvider {
	static int currentIndex=-1;
	static RemoteViews views;
	/**
	 * Keeps the current channel while it is enabled, otherwise takes the first enabled one.
	 * Returns false when there are no flags or none is enabled.
	 */
	private boolean selectActiveIndex() {
		boolean[]flags= AlarmService.channelEnabled;
		if(flags!=null){
			int i=currentIndex;
			if( currentIndex<0 ||!flags[i]){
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
		if(index>=0 && AlarmService.channelCounts!=null && AlarmService.maxValues!=null){
			double max=AlarmService.getTarget(index);
			String str="";
			// An infinite set value shows the "not set" label. Fractional values show two decimals.
			if(max==Double.POSITIVE_INFINITY||max==Double.NEGATIVE_INFINITY)str="未设定";
			
			else str=max%1>0?String.format(Locale.getDefault(),"%.2f",max):""+(int)max;
			//更新数据
			views.setCharSequence(R.id.command_max,"setText",str);
			views.setCharSequence(R.id.command_run,"setText",""+AlarmService.getWholeMetres(index));
			views.setCharSequence(R.id.show,"setText",":"+(index+1));
		}
	}
	void pushUpdate(Context context, RemoteViews views) {   
		ComponentName componentName = new ComponentName(context, ExampleAppWidgetProvider.class);   
		AppWidgetManager manager = AppWidgetManager.getInstance(context);   
		manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), views);   
	}
	
	@Override
	public void onEnabled(Context context) {
		if(selectActiveIndex()) updateViews(currentIndex);
		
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
					double[] a=intent.getDoubleArrayExtra("ServiceSetMax");
					if(a==null||a.length<2)return;
					int indexP=(int)a[0];
					Log.d("计米器闹钟","当前"+currentIndex+"  /"+indexP+" 更改TVMax"+a[1]);
					if(indexP==currentIndex){
						double max =a[1];
						String str = max == Double.POSITIVE_INFINITY ? "未设定" : max % 1 == 0 ? ((int) max) + "":
							String.format(Locale.getDefault(),"%.2f", max);
						views.setCharSequence(R.id.command_max,"setText", str);
					}else return;
					
					
					break;
				case "com.mhb.service.GUANGBO":
					int[]b=intent.getIntArrayExtra("mhb");
					if(b==null||b.length<2)return;
					// b[0] counts channels from 1, while currentIndex counts from 0.
					if(b[0]-1==currentIndex){
						views.setCharSequence(R.id.command_run,"setText",""+b[1]);
					}else return;
					break;
				case ("com.mhb.alarm.ExampleAppWidgetProvider"):
					if(AlarmService.channelEnabled!=null){
						int a1=currentIndex;
						// Steps to the next enabled channel and wraps to 0 after 5, trying at most
						// 5 steps. If none is enabled, currentIndex stays as it was.
						for(int i=0;i<5;i++){
							a1++;
							if(a1>5)a1=0;
							if(AlarmService.channelEnabled[a1]){
								currentIndex=a1;
								break;
							}
						}
						updateViews(currentIndex);} else return;
						
						break;
						case ("com.mhb.alarm.ExampleAppWidgetProvider2"):
							Intent intent2=new Intent();
							intent2.setAction("service");
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 添加标志位
                            intent2.setClass(context, JianChaActivity.class);
                            context.startActivity(intent2);
							// Returning here skips pushUpdate, because this branch only opens an
							// activity.
							return;
							
						default:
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
			// setPackage keeps the click broadcast inside this package so this provider receives
			// it.
			showBeNewClass.setPackage(context.getPackageName());
			// 创建PendingIntent  
			PendingIntent pendingIntentNew = PendingIntent.getBroadcast(context, 1, showBeNewClass, 
																		PendingIntent.FLAG_IMMUTABLE);
			// 设置点击事件绑定到按钮上  
			views.setOnClickPendingIntent(R.id.showActivity, pendingIntentNew);
			Intent showBeNextChannel=new Intent("com.mhb.alarm.ExampleAppWidgetProvider");
			showBeNextChannel.setPackage(context.getPackageName());
			PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, 0, showBeNextChannel, 
																	  PendingIntent.FLAG_IMMUTABLE);
			// 设置点击事件绑定到按钮上  
			views.setOnClickPendingIntent(R.id.showButton, pendingIntent1);

			appWidgetManager.updateAppWidget(appWidgetIds[i], views);

		}   
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
