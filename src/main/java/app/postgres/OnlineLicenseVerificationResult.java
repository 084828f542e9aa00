/*
 * Holds the outcome of an online license check: whether it is valid, the owner, an optional expiry
 * date, and the software name. equals, hashCode and toString cover all four fields, so two results
 * with the same values compare equal and hash alike.
 */
package app.postgres;

import runtime.Checks;

public final class OnlineLicenseVerificationResult {
   public final boolean isValid;
   public final String owner;
   public final String expireDate;
   public final String software;

   public OnlineLicenseVerificationResult(boolean isValid, String owner, String expireDate, String software) {
      this.isValid = isValid;
      this.owner = owner;
      this.expireDate = expireDate;
      this.software = software;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof OnlineLicenseVerificationResult)) {
         return false;
      } else {
         OnlineLicenseVerificationResult result = (OnlineLicenseVerificationResult)other;
         if (this.isValid != result.isValid) {
            return false;
         } else if (!Checks.areEqual(this.owner, result.owner)) {
            return false;
         } else if (!Checks.areEqual(this.expireDate, result.expireDate)) {
            return false;
         } else {
            // Checks.areEqual compares the string fields, so two null values count as equal.
            return Checks.areEqual(this.software, result.software);
         }
      }
   }

   @Override
   public final int hashCode() {
      // 1231 and 1237 are the hashes Boolean gives for true and false, so this matches
      // Boolean.hashCode(isValid).
      int validBits;
      if (this.isValid) {
         validBits = 1231;
      } else {
         validBits = 1237;
      }

      validBits *= 31;
      int ownerHash = this.owner.hashCode();
      String expireDate = this.expireDate;
      int expireHash;
      // Among the string fields, only expireDate is allowed to be null here, and it contributes 0
      // when it is.
      if (expireDate == null) {
         expireHash = 0;
      } else {
         expireHash = expireDate.hashCode();
      }

      // Each step multiplies by 31 and adds the next field, in the order isValid, owner,
      // expireDate, software.
      return ((validBits + ownerHash) * 31 + expireHash) * 31 + this.software.hashCode();
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("OnlineLicenseVerificationResult(isValid=");
      builder.append(this.isValid);
      builder.append(", owner=");
      builder.append(this.owner);
      builder.append(", expireDate=");
      builder.append(this.expireDate);
      builder.append(", software=");
      builder.append(this.software);
      builder.append(')');
      return builder.toString();
   }
}
