/*
 * Tracks the USB ports a host reports, gives each a random id, and lets one caller at a time open
 * a bulk-transfer stream to a granted port. Every lookup rescans the host, so ids of ports that
 * vanished or changed stop resolving, and any stream bound to them is invalidated. Permission
 * requests allow one pending prompt at a time through an owner token, and the reply comes either
 * directly or later from the host callback. The single stream sits in an atomic slot, and it
 * re-checks the device before and after each step and latches its first failure code.
 */
package com.calsaren.mobile;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SaUsb implements AutoCloseable {
	private final Host host;
	/**
	 * Keyed by port name; the TreeMap lists devices in name order.
	 */
	private final Map<String, Attachment> attachments = new TreeMap<>();
	/**
	 * Holds at most one stream: open fills it only from null, and cleanup clears it only while it
	 * still holds that same stream.
	 */
	private final AtomicReference<Stream> active = new AtomicReference<>();
	/**
	 * Token of the permission call waiting on a host prompt; null when none is pending.
	 */
	private Object pendingPrompt;
	private boolean closed;

	SaUsb(Host host) {
		this.host = host;
		host.observe(this::detached);
	}

	public SaUsb(Context context) {
		this(new SaUsbAndroid(context));
	}

	private synchronized void detached(String name) {
		retire(attachments.remove(name));
	}

	/**
	 * Only a stream whose id matches the attachment is invalidated; a null attachment, from an
	 * untracked name, is ignored.
	 */
	private void retire(Attachment attachment) {
		Stream running = active.get();
		if (attachment != null && running != null && attachment.id.equals(running.id)) running.invalidate();
	}

	private synchronized void refresh() {
		try {
			Map<String, Port> found = new HashMap<>();
			// When closed or unsupported, the scan is treated as empty, so every attachment is
			// dropped and retired.
			for (Port port : !closed && host.supported() ? host.scan() : Collections.<Port>emptyList()) {
				String name = port.identity.name();
				// A name seen more than once maps to null, so none of its ports is attached.
				found.put(name, found.containsKey(name) ? null : port);
			}
			attachments.entrySet().removeIf(item -> {
				Port port = found.get(item.getKey());
				// An attachment is dropped when the Identity at the same name differs, for example
				// a changed number, so it comes back with a new id and the old id stops resolving.
				boolean drop = port == null || !item.getValue().port.identity.equals(port.identity);
				if (drop) retire(item.getValue());
				return drop;
			});
			// Ports already attached keep their existing id; only new names get a fresh
			// Attachment.
			for (Port port : found.values()) if (port != null && !attachments.containsKey(port.identity.name())) {
				attachments.put(port.identity.name(), new Attachment(port));
			}
		} catch (RuntimeException e) {
			// If the scan fails, everything is retired and cleared before rethrowing, so no stale
			// id survives.
			for (Attachment attachment : attachments.values()) retire(attachment);
			attachments.clear();
			throw e;
		}
	}

	private synchronized Attachment resolve(String id) {
		refresh();
		for (Attachment attachment : attachments.values()) if (attachment.id.equals(id)) return attachment;
		return null;
	}

	private static String hex(int value) {
		// Four uppercase hex digits with zero padding, for example 255 gives "00FF".
		return String.format(Locale.ROOT, "%04X", value);
	}

	public synchronized JSONObject list() {
		try {
			refresh();
			JSONArray devices = new JSONArray();
			for (Attachment attachment : attachments.values()) {
				Port port = attachment.port;
				// canRead is true only when the route has a non-negative input index.
				devices.put(ApiTransport.object("id", attachment.id, "label", "Sa* / MI_00 \u00b7 USB #" + port.identity.number(), "vid", hex(port.identity.vid()), "pid", hex(port.identity.pid()), "permission", port.granted(), "canRead", port.route.inIndex() >= 0));
			}
			return ApiTransport.object("ok", true, "usbHost", !closed && host.supported(), "devices", devices);
		} catch (RuntimeException e) {
			// A failing scan becomes DRIVER_UNAVAILABLE instead of an exception.
			return ApiTransport.object("ok", false, "code", "DRIVER_UNAVAILABLE");
		}
	}

	/**
	 * Checks cancellation both before and after the rescan, then confirms under the lock that the
	 * same Attachment object is still registered, so a detach in between yields DEVICE_MISSING.
	 */
	private Attachment require(String id, BooleanSupplier current, boolean ready) throws SaCutService.Failure {
		if (!current.getAsBoolean()) throw new SaCutService.Failure("CANCELLED");
		Attachment attachment = resolve(id);
		if (attachment == null) throw new SaCutService.Failure("DEVICE_MISSING");
		if (ready && !attachment.port.granted()) throw new SaCutService.Failure("DEVICE_NOT_READY");
		if (!current.getAsBoolean()) throw new SaCutService.Failure("CANCELLED");
		synchronized (this) {
			if (attachments.get(attachment.port.identity.name()) != attachment) throw new SaCutService.Failure("DEVICE_MISSING");
			return attachment;
		}
	}

	public void permission(String id, BooleanSupplier current, Consumer<JSONObject> reply) {
		Object owner = new Object();
		JSONObject result;
		try {
			Attachment attachment = require(id, current, false);
			// A second call while a prompt is outstanding gets BUSY.
			if (pendingPrompt != null) throw new SaCutService.Failure("BUSY");
			if (attachment.port.granted()) {
				require(id, current, true);
				result = ApiTransport.object("ok", true);
			} else {
				pendingPrompt = owner;
				require(id, current, false);
				host.request(attachment.port, () -> {
					// Ignores the callback unless this call still owns the prompt, and clears the
					// token before re-checking so a new request can start.
					if (pendingPrompt != owner) return;
					pendingPrompt = null;
					JSONObject late;
					try {
						// Resolves again with ready set, so a prompt that ended without a grant
						// reports DEVICE_NOT_READY.
						require(id, current, true);
						late = ApiTransport.object("ok", true);
					} catch (SaCutService.Failure failure) {
						late = ApiTransport.object("ok", false, "code", failure.code);
					} catch (RuntimeException e) {
						late = ApiTransport.object("ok", false, "code", "DEVICE_NOT_READY");
					}
					reply.accept(late);
				});
				return;
			}
		} catch (SaCutService.Failure failure) {
			result = ApiTransport.object("ok", false, "code", failure.code);
		} catch (RuntimeException e) {
			result = ApiTransport.object("ok", false, "code", "DEVICE_NOT_READY");
		}
		if (pendingPrompt == owner) pendingPrompt = null;
		reply.accept(result);
	}

	public boolean ready(String id) {
		try {
			// Uses a supplier that never cancels; any failure, including a missing device, gives
			// false.
			require(id, () -> true, true);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public SaCutService.Out open(String id, BooleanSupplier current) throws SaCutService.Failure {
		// A new Stream starts busy, so no transfer can begin until the finally block below calls
		// end.
		Stream stream = new Stream(id, current);
		// Takes the single slot before touching the device; an open while any stream exists, even
		// an idle one, fails with DEVICE_BUSY.
		if (!active.compareAndSet(null, stream)) throw new SaCutService.Failure("DEVICE_BUSY");
		boolean complete = false;
		try {
			try {
				Port port = require(id, current, true).port;
				stream.input = port.route.inIndex() >= 0;
				stream.pipe = port.open();
				if (stream.pipe == null) throw new SaCutService.Failure("OPEN_FAILED");
				// Re-checks after each device step, so a detach or cancel during opening fails the
				// open and the finally block cleans up.
				require(id, current, true);
				stream.claimed = stream.pipe.claim();
				if (!stream.claimed) throw new SaCutService.Failure("DEVICE_BUSY");
				require(id, current, true);
			} catch (RuntimeException e) {
				// Runtime errors become OPEN_FAILED, while Failure codes from require pass through
				// unchanged.
				throw new SaCutService.Failure("OPEN_FAILED");
			}
			complete = true;
			return stream;
		} finally {
			// Releases the stream for use on success, retires it on failure.
			stream.end(!complete);
		}
	}

	@Override
	public void close() {
		synchronized (this) {
			if (closed) return;
			closed = true;
			attachments.clear();
		}
		Stream running = active.get();
		// Idle streams are cleaned at once; a busy one is cleaned when its transfer ends.
		if (running != null) running.invalidate();
		host.stop();
	}

	private final class Stream implements SaCutService.Out {
		final String id;
		final BooleanSupplier current;
		Pipe pipe;
		boolean claimed;
		boolean input;
		/**
		 * True during open or a transfer; retire postpones cleanup until it drops.
		 */
		boolean busy = true;
		boolean retired;
		boolean closeFailed;
		/**
		 * First latched failure code; later begin and close calls report it.
		 */
		String terminal;
		private boolean cleaned;
		Stream(String id, BooleanSupplier current) {
			this.id = id;
			this.current = current;
		}
		@Override
		public boolean canRead() {
			return input;
		}

		private synchronized void begin() throws SaCutService.Failure {
			if (retired) throw new SaCutService.Failure(terminal == null ? "DEVICE_MISSING" : terminal);
			if (busy) throw new SaCutService.Failure("DEVICE_BUSY");
			busy = true;
		}

		/**
		 * notifyAll wakes a close that is waiting for busy to clear.
		 */
		private synchronized void end(boolean fail) {
			busy = false;
			retired |= fail;
			if (retired) clean();
			notifyAll();
		}

		synchronized void retire() {
			retired = true;
			if (!busy) clean();
		}

		synchronized void invalidate() {
			if (terminal == null) terminal = "DEVICE_MISSING";
			retire();
		}

		private synchronized SaCutService.Failure latch(String code) {
			terminal = code;
			return new SaCutService.Failure(code);
		}

		/**
		 * Runs once. It releases only a claimed pipe, always tries to close the pipe, and frees
		 * the slot even if both steps throw.
		 */
		private void clean() {
			if (cleaned) return;
			cleaned = true;
			try {
				if (claimed && !pipe.release()) closeFailed = true;
			} catch (RuntimeException e) {
				closeFailed = true;
			} finally {
				try {
					if (pipe != null) pipe.close();
				} catch (RuntimeException e) {
					closeFailed = true;
				} finally {
					active.compareAndSet(this, null);
				}
			}
		}

		@Override
		public int read(byte[] buffer, int timeout) throws SaCutService.Failure {
			// A null buffer gives length 0, which transfer rejects with STATUS_FAILED.
			return transfer(true, buffer, 0, buffer == null ? 0 : buffer.length, timeout);
		}

		@Override
		public int write(byte[] bytes, int offset, int length, int timeout) throws SaCutService.Failure {
			return transfer(false, bytes, offset, length, timeout);
		}

		private int transfer(boolean read, byte[] buffer, int offset, int length, int timeout) throws SaCutService.Failure {
			begin();
			String fallback = read ? "STATUS_FAILED" : "WRITE_FAILED";
			boolean fail = true;
			try {
				require(id, current, true);
				if (read && !input) throw new SaCutService.Failure(fallback);
				// Bounds check that cannot overflow: with a buffer of 10, offset 8 and length 3, 8
				// > 7 rejects it.
				if (buffer == null || offset < 0 || length < 1 || offset > buffer.length - length || timeout <= 0) throw new SaCutService.Failure(fallback);
				// Each transfer is capped at 5000 ms.
				int done = pipe.bulk(read, buffer, offset, length, Math.min(timeout, 5000));
				try {
					require(id, current, true);
				} catch (Exception after) {
					// Reads, and writes with an impossible count, rethrow; a RuntimeException here
					// is turned into the fallback code below. fail stays true, so end retires the
					// stream.
					if (read || done <= 0 || done > length) throw after;
					// Report bytes already written, but retire the stream with the failure code.
					latch(after instanceof SaCutService.Failure ? ((SaCutService.Failure) after).code : fallback);
					return done;
				}
				// A read of 0 bytes, such as a timeout with no data, succeeds; a write of 0 fails.
				if (done < 0 || (!read && done == 0) || done > length) throw new SaCutService.Failure(fallback);
				fail = false;
				return done;
			} catch (SaCutService.Failure failure) {
				// Every failure latches its code, and because fail is still true, end retires the
				// stream.
				throw latch(failure.code);
			} catch (RuntimeException e) {
				throw latch(fallback);
			} finally {
				end(fail);
			}
		}

		@Override
		public synchronized void close() throws Exception {
			retire();
			while (busy) wait();
			if (closeFailed) throw new SaCutService.Failure("CLOSE_FAILED");
			if (terminal != null) throw new SaCutService.Failure(terminal);
		}
	}

	abstract static class Port {
		final Identity identity;
		final SaUsbTopology.Route route;
		Port(Identity identity, SaUsbTopology.Route route) {
			this.identity = identity;
			this.route = route;
		}
		abstract boolean granted();
		abstract Pipe open();
	}

	interface Pipe {
		boolean claim();
		boolean release();
		int bulk(boolean read, byte[] buffer, int offset, int length, int timeout);
		void close();
	}

	interface Host {
		boolean supported();
		List<Port> scan();
		void request(Port port, Runnable done);
		void observe(Consumer<String> detached);
		void stop();
	}

	/**
	 * Record equality of the whole Identity decides whether refresh keeps an attachment.
	 */
	record Identity(String name, int number, int vid, int pid, int configId, List<SaUsbTopology.Face> faces) {}

	private static final class Attachment {
		/**
		 * Random for each Attachment, so a port that is detached and found again gets a new id.
		 */
		final String id = UUID.randomUUID().toString();
		final Port port;
		Attachment(Port port) {
			this.port = port;
		}
	}
}
