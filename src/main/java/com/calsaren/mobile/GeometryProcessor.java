/*
 * Runs one geometry operation inside a throwaway WebView and blocks the calling worker thread for
 * up to 30 seconds waiting for the answer. WebView creation is posted to the main thread. When the
 * entry page finishes loading, a message channel is opened, one port is handed to the page, and a
 * ChunkChannel sends request id 1. A reply with id 1 completes the future. Afterwards closed is
 * set and teardown runs on the main thread, and the caller waits until it is done.
 */
package com.calsaren.mobile;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class GeometryProcessor {
  private final Handler main=new Handler(Looper.getMainLooper());
  private final Activity owner;
  GeometryProcessor(Activity owner){this.owner=owner;}
  Object convert(String op,String payload,BooleanSupplier current)throws Exception{
    // convert blocks on a result that is produced on the main thread, so calling it there would
    // wait forever.
    if(Looper.myLooper()==Looper.getMainLooper())throw new IllegalStateException("worker required");
    boolean supported=op.equals("parseLocal")||op.equals("parsePattern")||op.equals("thumbnail")||op.equals("prepareSa")||op.equals("prepareNesting");
    if(!supported)throw new IllegalArgumentException();
    CompletableFuture<Object> result=new CompletableFuture<>();
    CompletableFuture<Void> destroyed=new CompletableFuture<>();
    // Set once the caller stops waiting, so late page or message callbacks do nothing.
    AtomicBoolean closed=new AtomicBoolean();
    // One-element holders let the main-thread callbacks publish the view, port and stream to the
    // teardown step.
    WebView[] view=new WebView[1];
    WebMessagePort[] port=new WebMessagePort[1];
    ChunkChannel[] stream=new ChunkChannel[1];
    main.post(()->{
      try{
        // The current supplier lets the caller cancel before any WebView is built.
        if(closed.get()||!current.getAsBoolean()||owner.isDestroyed())throw new IllegalStateException();
        WebView created=new WebView(owner);
        view[0]=created;
        LocalAssets.setup(created,false);
        LocalAssets assets=new LocalAssets(owner,true){
          @Override
          public void onPageFinished(WebView v,String url){
            // onPageFinished can fire more than once; the port check opens the channel only once,
            // and only for the entry page.
            if(!isEntry(url)||!isEntry(v.getUrl())||closed.get()||port[0]!=null||!current.getAsBoolean())return;
            try{
              WebMessagePort[] channel=v.createWebMessageChannel();
              port[0]=channel[0];
              stream[0]=new ChunkChannel(b->channel[0].postMessage(new WebMessage(b)),raw->{
                try{
                  JSONObject envelope=new JSONObject(raw);
                  // A reply is accepted only if it answers request id 1, carries a value, and the
                  // call is still current.
                  if(!current.getAsBoolean()||envelope.getInt("id")!=1||!envelope.has("value"))throw new IllegalArgumentException();
                  result.complete(envelope.get("value"));
                }catch(Exception e){
                  result.completeExceptionally(new IllegalStateException());
                }
              });
              channel[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback(){
                @Override
                public void onMessage(WebMessagePort source,WebMessage message){
                  if(closed.get())return;
                  try{
                    stream[0].receive(message.getData());
                  }catch(RuntimeException e){
                    result.completeExceptionally(new IllegalStateException());
                  }
                }
              });
              // channel[1] is handed to the page and delivered only to a page at origin;
              // channel[0] stays here.
              v.postWebMessage(new WebMessage("procut.processor",new WebMessagePort[]{channel[1]}),Uri.parse(origin));
              stream[0].send(new JSONObject().put("id",1).put("op",op).put("payload",payload).toString());
            }catch(Exception e){
              result.completeExceptionally(new IllegalStateException());
            }
          }
          @Override
          public boolean onRenderProcessGone(WebView v,RenderProcessGoneDetail d){
            // Returning true tells Android the app handled the renderer crash, so the app keeps
            // running while this call fails.
            result.completeExceptionally(new IllegalStateException());
            return true;
          }
        };
        created.setWebViewClient(assets);
        created.loadUrl(assets.entry);
      }catch(RuntimeException e){
        result.completeExceptionally(new IllegalStateException());
      }
    });
    // Throws TimeoutException after 30 seconds, or ExecutionException when the future was failed.
    try{return result.get(30,TimeUnit.SECONDS);}
    finally{
      closed.set(true);
      // The WebView and its port must be released on the main thread.
      main.post(()->{
        try{
          if(stream[0]!=null)stream[0].close();
          if(port[0]!=null)port[0].close();
          if(view[0]!=null)view[0].destroy();
        }finally{destroyed.complete(null);}
      });
      // The caller returns or throws only after teardown has finished.
      destroyed.join();
    }
  }
}
