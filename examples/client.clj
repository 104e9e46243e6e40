;; Sends events to the event server at localhost:5555, queries them back and prints them.
(ns riemann.client
  (:import [com.aphyr.riemann.client AbstractRiemannClient]))

(def client (proxy [AbstractRiemannClient] []))
(.connect client)
(doseq [[service metric] [["cpu" 0.25] ["memory" 0.5]]]
  (-> (.event client) (.host "example") (.service service) (.state "ok") (.metric metric) (.send)))
(doseq [event (.query client "host = \"example\"")]
  (println (.getService event) (.getState event) (.getMetric event)))
(.disconnect client)
