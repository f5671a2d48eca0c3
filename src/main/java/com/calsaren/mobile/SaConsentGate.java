package com.calsaren.mobile;

/** Holds one prepared file record and at most one pending consent prompt for it. */
final class SaConsentGate {
  /**
   * A snapshot taken at begin. Callers use its fields even after the record changes.
   */
  static final class Ticket {
    final String preparedId;
    final String deviceId;
    final String name;
    final int totalBytes;
    final boolean verifyHeadTravel;

    private Ticket(String preparedId, String deviceId, String name, int totalBytes,
                   boolean verifyHeadTravel) {
      this.preparedId = preparedId;
      this.deviceId = deviceId;
      this.name = name;
      this.totalBytes = totalBytes;
      this.verifyHeadTravel = verifyHeadTravel;
    }
  }

  private Object owner;
  private String id;
  private String device;
  private String name;
  private int bytes;
  private Ticket prompt;

  /** Records the host's current prepared file, replacing any prior record. */
  void publish(Object host, String preparedId, String deviceId,
               String fileName, int totalBytes) {
    // Clearing first means invalid input leaves no record and cancels any pending prompt.
    clear();
    if (host == null || preparedId == null || deviceId == null
        || totalBytes <= 0) return;
    owner = host;
    id = preparedId;
    device = deviceId;
    name = fileName;
    bytes = totalBytes;
  }

  /**
   * Opens a prompt for the recorded file. Returns null when the file changed or
   * another prompt is already waiting.
   */
  Ticket begin(Object host, String preparedId, boolean verifyHeadTravel) {
    // Owner is compared by reference.
    if (prompt != null || owner != host || id == null || !id.equals(preparedId)) {
      return null;
    }
    prompt = new Ticket(preparedId, device, name, bytes, verifyHeadTravel);
    return prompt;
  }

  boolean live(Ticket ticket) {
    // Identity check, so a dismissed or replaced ticket stays dead even with equal fields.
    return ticket != null && prompt == ticket;
  }

  /** Consumes a live ticket and clears the record. */
  boolean take(Ticket ticket) {
    if (!live(ticket)) return false;
    clear();
    return true;
  }

  void dismiss(Ticket ticket) {
    // Keeps the record, so a later begin can open a new prompt.
    if (live(ticket)) prompt = null;
  }

  /** Drops the record for one host file. */
  boolean release(Object host, String preparedId) {
    if (owner != host || id == null || !id.equals(preparedId)) return false;
    clear();
    return true;
  }

  /** Drops any host record and in-flight prompt in one state clear. */
  void clear() {
    owner = null;
    id = null;
    device = null;
    name = null;
    bytes = 0;
    prompt = null;
  }
}
