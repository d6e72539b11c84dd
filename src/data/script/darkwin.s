text 暗黑武士：不可能……黑暗的力量竟然输给了你。
set N暗黑武士 L3
close
halt
