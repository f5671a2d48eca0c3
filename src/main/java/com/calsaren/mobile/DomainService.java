/*
 * Validates JSON requests from callers and JSON replies from a DomainBackend before either reaches
 * the rest of the app. Callers enter through call, which checks the operation name and that the
 * parameters are an object, then hands off to a subclass's dispatch. The small static validators
 * throw Shape on any type, range or key mismatch, and call turns that into an INVALID_REQUEST
 * failure. parse checks a pattern tree returned by the geometry backend. preview runs a request
 * through fetch, decodes the stored pattern, asks the geometry backend for a thumbnail and checks
 * it; fetch turns transport failures and non-2xx statuses into fail codes, using the subclass's
 * errorCode for the latter.
 */
package com.calsaren.mobile;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class DomainService {
  /**
   * Upper bound for integer and the ceiling for id; a value passes only if both its long and
   * double forms lie within ±SAFE.
   */
  static final long SAFE = 9_007_199_254_740_991L;
  static final int MAX_SVG_CHARS = 12_582_912;
  static final int LIST = 1_048_576;
  /**
   * Size cap on stored pattern data, checked against both its char length and its UTF-8 byte
   * count; preview also allows PDB plus 65,536 bytes for the whole HTTP response.
   */
  static final int PDB = 37_748_736;
  /**
   * Never null; the constructor rejects null.
   */
  final DomainBackend backend;
  /**
   * Only these detail strings from a failed parsePattern reply are copied into the result; any
   * other detail is dropped.
   */
  private static final String[] PARSE_DETAILS = {"d","points","transform","x","y","width","height","rx","ry","cx","cy","r","x1","y1","x2","y2","too-many-elements","too-deep","position-id","too-large","truncated","trailing-data","control-char","doctype","xml","root","svg-transform","custom-positions","empty","text","image","use","mask","filter","symbol","foreignObject","animate","animateTransform","set","unsupported-element"};
  DomainService(DomainBackend b){backend=Objects.requireNonNull(b);}
  /**
   * Carries no message, because every Shape means the same thing to callers: the input did not
   * match the expected form.
   */
  static class Shape extends Exception {}
  static void check(boolean ok)throws Shape{if(!ok)throw new Shape();}
  static boolean oneOf(String v,String...a){return Arrays.asList(a).contains(v);} 
  static JSONObject obj(Object x)throws Shape{check(x instanceof JSONObject);return(JSONObject)x;}
  static JSONArray arr(Object x)throws Shape{check(x instanceof JSONArray);return(JSONArray)x;}
  static String str(Object x,int min,int max)throws Shape{check(x instanceof String);String s=(String)x;check(s.length()>=min&&s.length()<=max);return s;}
  /**
   * Comparing the double and long forms rejects fractions: 2.5 gives longValue 2 and doubleValue
   * 2.5, so the check fails, while 2.0 passes as 2.
   */
  static long integer(Object x,long min,long max)throws Shape{check(x instanceof Number);Number n=(Number)x;double d=n.doubleValue();long l=n.longValue();check(l>=min&&l<=max&&d==l);check(d>=-SAFE&&d<=SAFE);return l;}
  /**
   * A missing key fails too, because opt returns null, which is not a Number.
   */
  static long id(JSONObject p,String k)throws Shape{return integer(p.opt(k),1,SAFE);} 
  /**
   * Arguments alternate key, value, so fields("ok",false,"code","X") builds
   * {"ok":false,"code":"X"}.
   */
  static JSONObject fields(Object...p)throws JSONException{JSONObject o=new JSONObject();for(int i=0;i<p.length;i+=2)o.put((String)p[i],p[i+1]);return o;}
  static JSONObject ok()throws JSONException{return fields("ok",true);} 
  static JSONObject fail(String c)throws JSONException{return fields("ok",false,"code",c);}
  /**
   * Rejects any key outside the list but does not require listed keys to be present; required keys
   * are enforced by the later str, obj or arr checks.
   */
  static void only(JSONObject o,String...a)throws Shape{for(Iterator<String> k=o.keys();k.hasNext();)check(oneOf(k.next(),a));}
  /**
   * A Shape thrown anywhere inside dispatch also becomes INVALID_REQUEST; other exceptions reach
   * the caller.
   */
  public final JSONObject call(String op,Object p)throws Exception{try{check(op!=null);return dispatch(op,obj(p));}catch(Shape e){return fail("INVALID_REQUEST");}}  
  abstract JSONObject dispatch(String op,JSONObject p)throws Exception;
  /**
   * Only three exact status and error pairs are recognised; for example 401 with "unauthorized"
   * gives SESSION_REJECTED, but 401 with any other error string gives SERVER_ERROR.
   */
  static String baseError(int s,String e){return s==400&&e.equals("invalid_request")?"INVALID_REQUEST":s==401&&e.equals("unauthorized")?"SESSION_REJECTED":s==403&&e.equals("account_expired")?"ACCOUNT_INACTIVE":"SERVER_ERROR";}
  /**
   * fetch calls this for every non-2xx status, passing an empty string when the body's error field
   * is not a string.
   */
  abstract String errorCode(String op,String path,int status,String error);
  /**
   * Rejects NaN and both infinities as well as non-numbers.
   */
  static double finite(Object x)throws Shape{check(x instanceof Number);double d=((Number)x).doubleValue();check(Double.isFinite(d));return d;}
  static boolean knownParseDetail(Object x){return x instanceof String&&oneOf((String)x,PARSE_DETAILS);} 
  /**
   * Null and oversized input are rejected before the backend is called. A backend failure passes
   * through only with one of the two pattern codes and a listed detail. An interrupt is passed on.
   * Anything else, including a malformed success body, becomes INVALID_PATTERN with detail xml.
   */
  final JSONObject parse(String svg)throws Exception{if(svg==null)return fail("INVALID_PATTERN").put("detail","pdb");if(svg.length()>MAX_SVG_CHARS)return fail("INVALID_PATTERN").put("detail","too-large");try{JSONObject r=obj(backend.geometry("parsePattern",svg));if(Boolean.FALSE.equals(r.opt("ok"))){String c=str(r.opt("code"),1,32);check(oneOf(c,"INVALID_PATTERN","UNSUPPORTED_PATTERN"));JSONObject out=fail(c);if(knownParseDetail(r.opt("detail")))out.put("detail",r.opt("detail"));return out;}check(Boolean.TRUE.equals(r.opt("ok")));JSONObject p=obj(r.opt("pattern"));only(p,"units","nodes","positions");JSONObject u=obj(p.opt("units"));only(u,"mmPerUnit");check(finite(u.opt("mmPerUnit"))>0);shapes(arr(p.opt("nodes")));if(p.has("positions"))positions(arr(p.opt("positions")));return ok().put("pattern",p);}catch(InterruptedException e){throw e;}catch(Exception e){return fail("INVALID_PATTERN").put("detail","xml");}}
  /**
   * c[0] counts every node and c[1] counts leaf shapes, so a tree made only of groups, or an empty
   * list, fails.
   */
  static void shapes(JSONArray n)throws Exception{int[] c={0,0};nodes(n,1,c);check(c[1]>0);} 
  /**
   * note and noteEn are required even though they may be empty; color is optional but must be
   * exactly # and six hex digits when present.
   */
  static void positions(JSONArray a)throws Shape{check(a.length()<=50_000);for(int i=0;i<a.length();i++){JSONObject p=obj(a.opt(i));only(p,"id","note","noteEn","color");str(p.opt("id"),1,128);str(p.opt("note"),0,4096);str(p.opt("noteEn"),0,4096);if(p.has("color"))check(str(p.opt("color"),7,7).matches("#[0-9a-fA-F]{6}"));}}
  /**
   * The counter array is shared across the recursion, so the 50,000 limit covers the whole tree,
   * while depth grows by one per nested g. Each tag allows only its own attributes, every
   * attribute value must be a string with no angle brackets, and only g may have children.
   */
  private static void nodes(JSONArray a,int d,int[] c)throws Exception{for(int i=0;i<a.length();i++){check(d<=64&&++c[0]<=50_000);JSONObject n=obj(a.opt(i));only(n,"tag","attrs","children","positionId");String tag=str(n.opt("tag"),1,8);JSONObject at=obj(n.opt("attrs"));JSONArray ch=arr(n.opt("children"));if(n.has("positionId"))str(n.opt("positionId"),1,128);switch(tag){case"g":only(at,"transform");break;case"path":only(at,"transform","d");break;case"polygon":case"polyline":only(at,"transform","points");break;case"rect":only(at,"transform","x","y","width","height","rx","ry");break;case"circle":only(at,"transform","cx","cy","r");break;case"ellipse":only(at,"transform","cx","cy","rx","ry");break;case"line":only(at,"transform","x1","x2","y1","y2");break;default:throw new Shape();}for(Iterator<String> k=at.keys();k.hasNext();){String v=str(at.opt(k.next()),0,MAX_SVG_CHARS);check(v.indexOf('<')<0&&v.indexOf('>')<0);}if(tag.equals("g"))nodes(ch,d+1,c);else{check(ch.length()==0);c[1]++;}}}
  /**
   * Counts UTF-8 bytes per code point: "a" counts 1, "é" counts 2, and a surrogate pair such as an
   * emoji counts 4, while a lone surrogate counts 3.
   */
  static long utf8Length(String s){long n=0;for(int i=0;i<s.length();){int cp=s.codePointAt(i);i+=Character.charCount(cp);n+=cp<128?1:cp<2048?2:cp<65536?3:4;}return n;}
  // Accepts only "M"/"L"/"C"/"Z" commands with space-separated numbers; a subpath must start with M.
  private static boolean numericPath(String d){boolean any=false,needMove=true;for(int i=0;i<d.length();){char op=d.charAt(i++);int n=op=='M'||op=='L'?2:op=='C'?6:op=='Z'?0:-1;if(n<0||(needMove&&op!='M'))return false;needMove=op=='Z';for(int k=0;k<n;k++){if(i>=d.length()||d.charAt(i++)!=' ')return false;int s=i;while(i<d.length()&&d.charAt(i)!=' '){i++;if(i-s>32||!((d.charAt(i-1)>='0'&&d.charAt(i-1)<='9')||d.charAt(i-1)=='.'||d.charAt(i-1)=='-'||d.charAt(i-1)=='+'||d.charAt(i-1)=='e'||d.charAt(i-1)=='E'))return false;}if(i==s)return false;try{if(!Double.isFinite(Double.parseDouble(d.substring(s,i))))return false;}catch(NumberFormatException e){return false;}}if(i<d.length()){if(d.charAt(i++)!=' '||i==d.length())return false;}any=true;}return any;}
  /**
   * Allows 1 to 64 characters from letters, digits, underscore and hyphen.
   */
  static void requestId(JSONObject p)throws Shape{check(str(p.opt("requestId"),1,64).matches("[A-Za-z0-9_-]+"));}
  /**
   * A success with a null thumbnail, so an interrupted or undecodable preview does not show up to
   * the caller as an error.
   */
  static JSONObject unavailable()throws JSONException{return ok().put("thumbnail",JSONObject.NULL);}
  /**
   * Called by fetch with the body of a 2xx reply; a Shape or JSONException it throws becomes
   * BAD_RESPONSE.
   */
  interface Project{JSONObject read(JSONObject body)throws Exception;}
  /**
   * The interrupt flag is checked before the request, inside the callback and after fetch returns,
   * so a cancelled preview always ends as unavailable. When defaultSa is set the pattern type must
   * be 0; otherwise 0 or 1 is allowed. The viewBox must hold four finite numbers whose far edges
   * lie strictly past the origin: [0,0,10,5] passes, a zero width fails. A geometry failure yields
   * unavailable, and an interrupt is restored first.
   */
  final JSONObject preview(String method,String path,JSONObject body,boolean defaultSa)throws Exception{if(!(backend instanceof DomainBackend.SettledPreviews))return fail("INVALID_REQUEST");if(Thread.currentThread().isInterrupted())return unavailable();JSONObject r=fetch("thumbnail",method,path,body,PDB+65_536,b->{if(b.isNull("pattern")||Thread.currentThread().isInterrupted())return unavailable();JSONObject pattern=obj(b.opt("pattern"));int type=(int)integer(pattern.opt("type"),0,defaultSa?0:1);String data=str(pattern.opt("data"),0,Integer.MAX_VALUE);if(data.length()>PDB||utf8Length(data)>PDB)return fail("BAD_RESPONSE").put("context",fields("reason","response-too-large"));String svg=StoredPdb.decode(type,data);if(svg==null||svg.length()>MAX_SVG_CHARS||Thread.currentThread().isInterrupted())return unavailable();try{JSONObject t=obj(backend.geometry("thumbnail",svg));only(t,"pathData","viewBox");JSONArray v=arr(t.opt("viewBox"));check(v.length()==4);double x=finite(v.opt(0)),y=finite(v.opt(1)),w=finite(v.opt(2))+x,h=finite(v.opt(3))+y;check(Double.isFinite(w)&&Double.isFinite(h)&&w>x&&h>y);check(numericPath(str(t.opt("pathData"),1,Integer.MAX_VALUE)));return ok().put("thumbnail",t);}catch(InterruptedException e){Thread.currentThread().interrupt();return unavailable();}catch(Exception e){return unavailable();}});return Thread.currentThread().isInterrupted()?unavailable():r;}
  /**
   * A Failure's code passes through only when it is one of three known codes; any other becomes
   * NETWORK_ERROR, and CANCELLED maps to NOT_SIGNED_IN. Context keeps only a status between 100
   * and 599 and a listed reason, and it is left out when empty. If the reply is malformed,
   * httpStatus appears in the context only when the status was already read.
   */
  final JSONObject fetch(String op,String method,String path,JSONObject body,int max,Project f)throws Exception{JSONObject r;try{r=backend.request(method,path,body,max);}catch(InterruptedException e){Thread.currentThread().interrupt();return fail("NETWORK_ERROR").put("context",fields("reason","aborted"));}catch(DomainBackend.Failure e){if("CANCELLED".equals(e.code))return fail("NOT_SIGNED_IN");String code=oneOf(e.code,"NETWORK_ERROR","BAD_RESPONSE","NOT_SIGNED_IN")?e.code:"NETWORK_ERROR";JSONObject ctx=new JSONObject();if(e.status>=100&&e.status<=599)ctx.put("httpStatus",e.status);if(oneOf(e.reason,"timeout","aborted","dns","connection-refused","connection-reset","offline","tls","redirect","transport","response-read","response-too-large","invalid-json","invalid-shape"))ctx.put("reason",e.reason);return ctx.length()==0?fail(code):fail(code).put("context",ctx);}catch(Exception e){return fail("NETWORK_ERROR").put("context",fields("reason","transport"));}JSONObject ctx=new JSONObject();try{int status=(int)integer(obj(r).opt("status"),100,599);ctx.put("httpStatus",status);JSONObject resp=obj(r.opt("body"));if(status>=200&&status<=299)return f.read(resp);Object raw=resp.opt("error");return fail(errorCode(op,path,status,raw instanceof String?(String)raw:"")).put("context",ctx);}catch(Shape|JSONException e){return fail("BAD_RESPONSE").put("context",ctx.put("reason","invalid-shape"));}}
}
